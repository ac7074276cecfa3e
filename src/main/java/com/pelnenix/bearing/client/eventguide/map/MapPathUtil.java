/*
 * Builds the two paths a map's tile archive passes through: the download file in the temp folder
 * and the copy beside the map's tile folders that is unpacked.
 */
package com.pelnenix.bearing.client.eventguide.map;

import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FileManager;

/**
 * Where an image map's tile archive is kept on its way to the map's tile folder.
 */
public class MapPathUtil {

    /**
     * @return the file the archive is downloaded into, in the temp folder:
     * tmp/maps/&lt;event oid&gt;/&lt;map oid&gt;-&lt;tile folder name&gt;.zip
     */
    public static String fullTempDownloadLocation(Map map, String eventOid) {
        // Both names carry the tile folder name, so archives of different images of one map never
        // share a file name.
        return FileManager.getTempAbsolutePath() + "maps/" + eventOid + "/" + map.getOid() + "-" + map.getTileFolderName() + ".zip";
    }

    /**
     * @return the file the downloaded archive is unpacked from, beside the map's folder of tile
     * folders: &lt;event assets&gt;map_tiles/&lt;map oid&gt;-&lt;tile folder name&gt;.zip
     */
    public static String fullArchiveDownloadLocation(Map map, String eventOid) {
        return map.getParentDirForMap(eventOid) + "-" + map.getTileFolderName() + ".zip";
    }
}
