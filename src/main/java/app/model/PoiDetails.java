/*
 * Extends a point with voice and image urls and a bit mask of text lines; both constructors take
 * latitude before longitude and pass them to the parent in its longitude-first order, with a null
 * country code.
 */
package app.model;

import com.talvofen.speedcam.export.util.BitMaskConverter;
import com.talvofen.speedcam.export.util.BitMaskConverter.TextLine;

public class PoiDetails extends Poi {
    public String voiceUrl;
    public String imageUrl;
    public int linesBitMask;

    public PoiDetails(long id, int type,
                      double lat,
                      double lon,
                      int speedLimit,
                      int dirType,
                      int direction,
                      String comment,
                      TextLine[] lines) {
        // A creation timestamp of -1 is passed because this constructor takes none, and the lines
        // array is packed into a mask by BitMaskConverter; voiceUrl and imageUrl stay null.
        super(id, null, lon, lat, type, speedLimit, dirType, direction, comment, -1);
        this.linesBitMask = BitMaskConverter.convertLinesToBitMask(lines);
    }

    public PoiDetails(long id, int type,
                      double lat,
                      double lon,
                      int speedLimit,
                      int dirType,
                      int direction,
                      String comment,
                      long creating_ts,
                      int lineBitMask,
                      String voiceUrl,
                      String imageUrl) {
        super(id, null, lon, lat, type, speedLimit, dirType, direction, comment, creating_ts);
        this.linesBitMask = lineBitMask;
        this.voiceUrl = voiceUrl;
        this.imageUrl = imageUrl;
    }
}
