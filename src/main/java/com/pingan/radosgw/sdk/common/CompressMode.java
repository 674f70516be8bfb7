/*
 * Maps short compression-mode codes to enum constants; getByValue scans every constant and returns
 * null when no code matches exactly.
 */
package com.pingan.radosgw.sdk.common;

public enum CompressMode {
    MS("MS"),ML("ML"),ZIP("ZIP"),GZP("GZP"),LZ4("LZ4"),LZO("LZO");
    public String value;
    CompressMode(String value){this.value=value;}
    public  static CompressMode getByValue(String value){
        for(CompressMode e :values()){
            if(e.value.equals(value))
                return e;
        }
        return  null;
    }
}
