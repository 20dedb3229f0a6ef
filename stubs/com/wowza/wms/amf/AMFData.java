// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.amf;

public class AMFData
{
    private final Object value;

    public AMFData(Object value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
