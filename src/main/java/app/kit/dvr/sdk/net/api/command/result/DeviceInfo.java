package app.kit.dvr.sdk.net.api.command.result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import base.net.protocol.result.CheckResult;
import dvr.kit.device.core.common.DvrStatus;

/**
 * Reply of 3014: the current value of every setting, one {@code <Item><Cmd>n</Cmd><Value>v</Value>}
 * each. commandData is the settings menu (the 3031 reply) attached after loading.
 */
public class DeviceInfo extends CheckResult {

    public Map<Integer, String> params = new HashMap<>();
    public Capability capability = new Capability();
    public String commandData;

    @Override
    public void parse(String raw) {
        super.parse(raw);
        for (String item : blocks(raw, "Item")) {
            int cmd = toInt(tag(item, "Cmd"), 0);
            params.put(cmd, tag(item, "Value"));
            capability.commands.add(cmd);
        }
    }

    /** The settings the camera reports, by command number. */
    public static class Capability {
        public Set<Integer> commands = new HashSet<>();

        /** True when a reported command maps to the setting key. */
        public boolean isSupported(String key) {
            for (int cmd : commands) {
                if (key.equals(DvrStatus.getInstance().getCallback().getSettingKey(cmd))) {
                    return true;
                }
            }
            return false;
        }
    }
}
