package app.camera.command;

import base.net.protocol.result.CheckResult;

public class ZeroWidthChecker extends CheckResult {

    public boolean containsHiddenChar;

    @Override
    public void parse(String str) {
        // valueOf(int) yields decimal text, so this matches the substring "8203".
        containsHiddenChar = str.contains(String.valueOf(8203));
    }
}
