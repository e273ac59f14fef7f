/*
 * Maps each supported audio, playlist, image and document format to three strings (a MIME type, a
 * type code and a display label) and resolves a type code back to its constant. The MIME value
 * repeats across constants: five share audio/x-wav and two share audio/mp4. getMIMEType therefore
 * matches on the type code, never on the MIME value.
 */
package org.midaza;

public enum MIMEType {
    AAC("audio/aac", "aac", "AAC"),
    AIFF("audio/x-aiff", "aiff", "AIFF"),
    DFF("audio/x-dff", "dff", "DFF"),
    DOPWAV("audio/x-wav", "dopwav", "DOPWAV"),
    DSF("audio/x-dsf", "dsf", "DSF"),
    FLAC("audio/x-flac", "flac", "FLAC"),
    L16("audio/L16", "L16", "L16"),
    L24("audio/L24", "L24", "L24"),
    M3U("audio/x-mpegurl", "m3u", "M3U"),
    M4A("audio/mp4", "m4a", "ALAC"),
    MP4("audio/mp4", "mp4", "MP4"),
    MPEG("audio/mpeg", "mpeg", "MP3"),
    OGG("audio/ogg", "ogg", "OGG"),
    PLS("audio/x-scpls", "pls", "PLS"),
    WAV16("audio/x-wav", "wav16", "WAV16"),
    WAV24("audio/x-wav", "wav24", "WAV24"),
    WAV32("audio/x-wav", "wav32", "WAV32"),
    WAVE("audio/x-wav", "wav", "WAV"),
    BMP("image/bmp", "bmp", "BMP"),
    GIF("image/gif", "gif", "GIF"),
    JPEG("image/jpeg", "jpeg", "JPG"),
    PNG("image/png", "png", "PNG"),
    PDF("application/pdf", "pdf", "PDF");

    /**
     * Each field is set once by the constructor and has no setter. value can repeat across
     * constants, while typeCode differs for every constant and is what getMIMEType compares.
     * displayValue can differ from the code, as M4A shows ALAC and MPEG shows MP3.
     */
    private String value;
    private String typeCode;
    private String displayValue;

    MIMEType(String mimeValue, String code, String display){
        value = mimeValue;
        typeCode = code;
        displayValue = display;
    }

    public String value() {
        return value;
    }

    public String typeCode(){
        return typeCode;
    }

    public String displayValue(){
        return displayValue;
    }

    /**
     * Finds a constant by its exact, case-sensitive type code. It first switches on the string
     * length so only codes of that length are compared. For example "wav24" has length 5 and
     * matches WAV24, while "WAV" or "mp3" find no match and return null. A null argument throws
     * NullPointerException at type.length().
     */
    public static MIMEType getMIMEType(String type){
        switch (type.length()){
            case (3):
                if ("mp4".equals(type)){
                    return MIMEType.MP4;
                }
                if ("m4a".equals(type)){
                    return MIMEType.M4A;
                }
                if ("wav".equals(type)){
                    return MIMEType.WAVE;
                }
                if ("aac".equals(type)){
                    return MIMEType.AAC;
                }
                if ("dff".equals(type)){
                    return MIMEType.DFF;
                }
                if ("dsf".equals(type)){
                    return MIMEType.DSF;
                }
                if ("ogg".equals(type)){
                    return MIMEType.OGG;
                }


                if ("pls".equals(type)){
                    return MIMEType.PLS;
                }
                if ("m3u".equals(type)){
                    return MIMEType.M3U;
                }

                if ("png".equals(type)){
                    return MIMEType.PNG;
                }
                if ("gif".equals(type)){
                    return MIMEType.GIF;
                }
                if ("bmp".equals(type)){
                    return MIMEType.BMP;
                }
                if ("pdf".equals(type)){
                    return MIMEType.PDF;
                }
                // These two codes keep an uppercase L, so "l16" or "l24" return null.
                if ("L16".equals(type)){
                    return MIMEType.L16;
                }
                if ("L24".equals(type)){
                    return MIMEType.L24;
                }
                break;

            case (4):
                if ("flac".equals(type)){
                    return MIMEType.FLAC;
                }
                if ("mpeg".equals(type)){
                    return MIMEType.MPEG;
                }
                if ("aiff".equals(type)){
                    return MIMEType.AIFF;
                }
                // Only "jpeg" is accepted here; "jpg", which is the display value of JPEG, returns
                // null.
                if ("jpeg".equals(type)){
                    return MIMEType.JPEG;
                }
                break;

            case (5):
                if ("wav16".equals(type)){
                    return MIMEType.WAV16;
                }
                if ("wav24".equals(type)){
                    return MIMEType.WAV24;
                }
                if ("wav32".equals(type)){
                    return MIMEType.WAV32;
                }
                break;

            case (6):
                if ("dopwav".equals(type)){
                    return MIMEType.DOPWAV;
                }
        }
        return null;
    }
}
