package lib.dvr.device.base.app;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import app.kit.dvr.sdk.net.api.command.result.DeviceInfo;
import dvr.kit.device.core.common.DvrStatus;

/**
 * The settings the camera's menu (the 3031 reply) offers: per setting key its title and its option
 * labels and values. Command numbers become keys through the device callback's getSettingKey, and
 * every text passes its decodeText.
 */
public class SettingConfig {

    /**
     * One menu entry: labels and values are parallel lists.
     */
    public static class Item {
        public String title;
        public List<String> labels = new ArrayList<>();
        public List<String> values = new ArrayList<>();
    }

    public Map<String, Item> items = new HashMap<>();
    public DeviceInfo.Capability capability;

    /**
     * Reads the menu reply; entries whose command has no setting key are skipped.
     */
    public void load(String menuXml) {
        items.clear();
        if (menuXml == null) {
            return;
        }
        DvrStatus.DeviceCallback callback = DvrStatus.getInstance().getCallback();
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(menuXml))).getElementsByTagName("Item");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                String key = callback.getSettingKey(Integer.parseInt(text(entry, "Cmd")));
                if (key == null) {
                    continue;
                }
                Item item = new Item();
                item.title = callback.decodeText(text(entry, "Name"));
                NodeList options = entry.getElementsByTagName("Option");
                for (int j = 0; j < options.getLength(); j++) {
                    Element option = (Element) options.item(j);
                    item.values.add(text(option, "Value"));
                    item.labels.add(callback.decodeText(text(option, "Label")));
                }
                items.put(key, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    public void setCapability(DeviceInfo.Capability capability) {
        this.capability = capability;
    }

    /**
     * The menu entry of a key, or null when the menu lacks it or the camera does not support it.
     */
    public Item getItem(String key) {
        if (capability != null && !capability.isSupported(key)) {
            return null;
        }
        return items.get(key);
    }

    public String getTitle(String key) {
        Item item = getItem(key);
        return item == null ? null : item.title;
    }
}
