// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.amf;

import java.util.ArrayList;

public class AMFDataList extends ArrayList<AMFData>
{
    public void add(String value)
    {
        add(new AMFData(value));
    }

    public String getString(int index)
    {
        return get(index).toString();
    }
}
