/*
 * Parsing only records whether the response text holds that hidden character, and nothing else
 * from it is kept.
 */
package app.camera.command;

import base.net.protocol.result.CheckResult;

public class ZeroWidthChecker extends CheckResult {

    public boolean containsHiddenChar;

    @Override
    public void parse(String str) {
        // U+200B is the zero-width space.
        containsHiddenChar = str.contains("\u200B");
    }
}
