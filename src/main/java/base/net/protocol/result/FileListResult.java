/*
 * Parses a 3015 file-list reply: the base parse fills the status fields, then each File element
 * found by blocks becomes a RemoteFile appended to files in reply order.
 */
package base.net.protocol.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of 3015: {@code <LIST><ALLFile><File><NAME/><FPATH/><SIZE/><TIME/><ATTR/></File>...}.
 */
public class FileListResult extends CheckResult {

    public List<RemoteFile> files = new ArrayList<>();

    @Override
    public void parse(String raw) {
        super.parse(raw);
        for (String file : blocks(raw, "File")) {
            files.add(RemoteFile.parse(file));
        }
    }
}
