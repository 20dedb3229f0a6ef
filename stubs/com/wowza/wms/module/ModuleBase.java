// Stand-in for the media server's API (Wowza, a host program not rebuilt here): only what MyModule calls.
package com.wowza.wms.module;

import com.wowza.wms.amf.AMFData;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;

public class ModuleBase
{
    private static final WMSLogger logger = new WMSLogger();

    public static WMSLogger getLogger()
    {
        return logger;
    }

    public static AMFData getParam(AMFDataList params, int index)
    {
        return params.get(index);
    }

    // a call's answer goes to the client as "_result" with the call's id, item 1 of its params
    // MyModule answers with a String or an AMFDataObj
    public static void sendResult(IClient client, AMFDataList params, Object result)
    {
        client.call("_result", null, params.getString(1), result);
    }
}
