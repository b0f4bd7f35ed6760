/*
 * Builds a camera command path as a query string, adding par and str only when they are non-null
 * and appending them as given. Example: buildCommandUrl(2012, "1", null) gives
 * "/?custom=1&cmd=2012&par=1".
 */
package app.camera.command;

import base.net.BaseCommand;

public class CommandUrlBuilder extends BaseCommand {

    public static String buildCommandUrl(int cmd, String par, String str) {
        StringBuilder sb = new StringBuilder();
        sb.append("/?custom=1&cmd=").append(cmd);
        if(null != par) {
            sb.append("&par=").append(par);
        }
        if (null != str) {
            sb.append("&str=").append(str);
        }
        return sb.toString();
    }

    public static String buildCommandUrlWithParam(int cmd, String par) {
        return buildCommandUrl(cmd, par, null);
    }

    public static String buildCommandUrlWithStr(int cmd, String str) {
        return buildCommandUrl(cmd, null, str);
    }
}
