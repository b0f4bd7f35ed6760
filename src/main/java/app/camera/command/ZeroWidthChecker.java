package app.camera.command;

import base.net.protocol.result.CheckResult;

public class ZeroWidthChecker extends CheckResult {

    public boolean containsHiddenChar;

    @Override
    public void parse(String str) {
        // 8203 is U+200B, the zero-width space.
        containsHiddenChar = str.contains(String.valueOf((char) 8203));
    }
}
