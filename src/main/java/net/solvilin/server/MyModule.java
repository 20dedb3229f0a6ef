/*
 * Gates client connections on a license key kept in the application instance's "licensekey" shared
 * object, and gives clients remote calls for handling their recorded FLV stream files. onConnect
 * either asks the client to submit a key or checks the stored key's expiry and compares the
 * client's referrer and page URLs with the licensed domains. verifyLicenseKey decodes a submitted
 * key with DLK, checks it and stores it in the shared object so later connections can use it.
 * chmodStream and setStreamName record each client's last stream name in a shared map, and
 * onDisconnect uses that entry to delete the file through removeOldFiles. convertFLV builds an
 * ffmpeg command line for a stream and polls a wrapper once a second until it reports completion.
 */
package net.solvilin.server;

import com.wowza.wms.amf.AMFData;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.sharedobject.ISharedObject;
import com.wowza.wms.sharedobject.ISharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MyModule extends ModuleBase
{

    /**
     * Taken from ModuleBase when the module object is built, and used by every handler below.
     */
    private WMSLogger log = getLogger();
    // each client's last stream name, by client id: the module serves all the instance's clients
    private Map<Integer, String> _lastStreamName = new ConcurrentHashMap<Integer, String>();
    private IApplicationInstance appInstance = null;
    /**
     * Carries the result of DLK; verifyLicenseKey copies every field except valid into the shared
     * object, and onConnect later reads those copies back as properties.
     */
    public class LKR
    {
        /**
         * Starts true, so a DLK result is invalid only where DLK sets this to false on a failed
         * check.
         */
        public Boolean valid = true;
        public String softKey = "";
        public String key = "";
        /**
         * The value "00000000" is treated as "never expires" by both expiry checks; any other
         * value is read as ddMMyyyy.
         */
        public String expirationDate = "00000000";
        public int usersLimit = 0;
        public String domainNames;
    }

    
    
    public void onAppStart(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();
        log.info("onAppStart: " + fullname);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();
        log.info("onAppStop: " + fullname);
    }

    /**
     * Every path accepts, rejects or asks the client to act: no stored key or an expired key means
     * accept and ask for a key, and a live key means accept only if the client's URLs match a
     * licensed domain.
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        // The referrer is treated as the SWF URL and compared with the licensed domains below
        // together with the page URL.
        String swfUrl = client.getReferrer();
        String flashVer = client.getFlashVer();
        String pageUrl = client.getPageUrl();
        log.info("onConnect: " + client.getClientId());
        ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(true);
        ISharedObject lk = sharedObjects.get("licensekey");
        // A missing shared object and an object without a "key" property are handled alike: the
        // client is accepted so that it can send a key back through verifyLicenseKey.
        if (lk == null || lk.getProperty("key") == null)
        {
            log.info("onConnect, key is empty asking for the license key from the client");
            client.acceptConnection();
            client.call("verifyLicenceKey");
        }
        else
        {
            String expirationDate = lk.getProperty("expirationDate").toString();
            log.info("onConnect, we have a license key on file, it expires on " + lk.getProperty("expirationDate").toString());
            Boolean expired = false;
            // The date is ddMMyyyy, so "31122030" gives day 31, month 12 and year 2030; Calendar
            // months count from zero, hence the minus one. The fields not set keep the current
            // time of day, so the key expires at that hour on the given date.
            if(!expirationDate.equals("00000000"))
            {
                String day = expirationDate.substring(0, 2);
                String month = expirationDate.substring(2, 4);
                String year = expirationDate.substring(4, 8);
                Calendar expiredate = Calendar.getInstance();
                expiredate.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
                if (expiredate.getTimeInMillis() < System.currentTimeMillis())
                {
                    expired = true;
                }
            }
            if(expired)
            {
                log.info("onConnect, license key is expired asking for another one from the client...");
                client.acceptConnection();
                client.call("verifyLicenseKey");
            }
            else
            {
                log.info("onConnect, license key is not expired");
                String domainMamesString = lk.getProperty("domainNames").toString();
                // verifyLicenseKey stores the licensed domains as one string separated by "?", for
                // example "a.com?b.org" gives two entries.
                String[] domainNames = domainMamesString.split("\\?");
                Boolean userComesFromLicensedDomain = false;
                try
                {
                    if (Integer.parseInt(flashVer.split(",")[0].split(" ")[1]) <= 11
                        && ((Integer.parseInt(flashVer.split(",")[0].split(" ")[1]) != 11)
                        || (Integer.parseInt(flashVer.split(",")[1]) <= 1))
                        && ((Integer.parseInt(flashVer.split(",")[0].split(" ")[1]) != 11)
                        || (Integer.parseInt(flashVer.split(",")[1]) != 1)
                        || (Integer.parseInt(flashVer.split(",")[2]) <= 102))
                        && ((Integer.parseInt(flashVer.split(",")[0].split(" ")[1]) != 11)
                        || (Integer.parseInt(flashVer.split(",")[1]) != 1)
                        || (Integer.parseInt(flashVer.split(",")[2]) != 102)
                        || (Integer.parseInt(flashVer.split(",")[3]) < 62)
                        ))
                    {
                        getLogger().info("onConnect flash player 11.1.102.55 or earlier detected=" + flashVer);
                        // Stops at the first domain for which both the SWF URL and the page URL
                        // match; matching "domain/" or "domain:" needs the domain to be followed
                        // by a path or a port.
                        for(int i=0; i<domainNames.length; i++)
                        {
                            String domain = domainNames[i];
                            getLogger().info("domain=" + domain);
                            if (swfUrl.contains(domain + "/") || swfUrl.contains(domain + ":"))
                            {
                                getLogger().info("onConnect swfUrl:" + swfUrl + " does contain " + domain);
                                if (pageUrl.contains(domain + "/") || pageUrl.contains(domain + ":"))
                                {
                                    getLogger().info("onConnect pageUrl:" + pageUrl + " does  contain " + domain);
                                    userComesFromLicensedDomain = true;
                                }
                                else
                                {
                                    getLogger().info("onConnect pageUrl:" + pageUrl + " does NOT contain " + domain);
                                }
                            }
                            else
                            {
                                getLogger().info("onConnect swfUrl:" + swfUrl + " does NOT contain " + domain);
                            }
                            if (userComesFromLicensedDomain)
                            {
                                getLogger().info("onConnect userComesFromLicensedDomain=" + userComesFromLicensedDomain);
                                break;
                            }
                        }
                    }
                    else
                    {
                        getLogger().info("onConnect flash player 11.1.102.62 or older detected=" + flashVer);
                        // Same loop as above, except that the page URL only needs to contain the
                        // domain anywhere, with no "/" or ":" after it.
                        for(int i=0; i<domainNames.length; i++)
                        {
                            String domain = domainNames[i];
                            getLogger().info("domain=" + domain);
                            if (swfUrl.contains(domain + "/") || swfUrl.contains(domain + ":"))
                            {
                                getLogger().info("onConnect swfUrl:" + swfUrl + " does contain " + domain);
                                if (pageUrl.contains(domain) || pageUrl.contains(domain))
                                {
                                    getLogger().info("onConnect pageUrl:" + pageUrl + " does  contain " + domain);
                                    userComesFromLicensedDomain = true;
                                }
                                else
                                {
                                    getLogger().info("onConnect pageUrl:" + pageUrl + " does NOT contain " + domain);
                                }
                            }
                            else
                            {
                                getLogger().info("onConnect swfUrl:" + swfUrl + " does NOT contain " + domain);
                            }
                            if (userComesFromLicensedDomain)
                            {
                                getLogger().info("onConnect userComesFromLicensedDomain=" + userComesFromLicensedDomain);
                                break;
                            }
                        }

                    }


                }
                catch(Exception e)
                {
                    // Any exception here leaves userComesFromLicensedDomain false, so the
                    // connection is rejected below.
                    log.info("onConnect catch domainNames: " + e.toString());
                }

                if (!userComesFromLicensedDomain)
                {
                    log.info("onConnect, user has not loaded the video recorder from alicensed domain, disconnecting");
                    client.rejectConnection("This is not a domain licensed through the active license key.");
                }
                else
                {
                    log.info("onConnect userComesFromLicensedDomain, we accept the connection");
                    client.acceptConnection();
                    // An HD key tells the client to switch with setHD before afterKeyCheck, the
                    // same order verifyLicenseKey uses.
                    if(lk.getProperty("softKey").toString().equals("vrhd"))
                    {
                        log.info("onConnect we call setHD");
                        client.call("setHD");
                    }
                    log.info("onConnect we call afterKeyCheck");
                    client.call("afterKeyCheck");
                }
            }
        }
    }

    public void onConnectAccept(IClient client)
    {
        log.info("onConnectAccept(" + client.getClientId() + ")");
        // Lets every client read this connection's stream audio and video samples.
        client.setStreamVideoSampleAccess("*");
    }

    public void onConnectReject(IClient client)
    {
        log.info("onConnectReject(" + client.getClientId() + ")");
    }

    public void onDisconnect(IClient client)
    {
        // we delete last accessed file if any
        log.info("onDisconnect(" + client.getClientId() + ")");
        AMFDataList list = new AMFDataList();
        // remove both reads and clears the entry, so a second disconnect for the same id finds
        // nothing and deletes nothing.
        String lastStreamName = _lastStreamName.remove(client.getClientId());
        if(lastStreamName != null && !lastStreamName.isEmpty())
        {
            list.add(lastStreamName);
            // A one-element list, so removeOldFiles takes the name from index 0 and not from the
            // remote-call argument at index 3.
            removeOldFiles(client, null, list);
            client.call("clearInterface");
        }
    }

    /**
     * Serves two callers: a remote call, whose first argument sits at index 3 of params, and
     * onDisconnect, which passes a bare one-element list. A size of 2 or 3 still goes to
     * getParam(params, 3).
     */
    public void removeOldFiles(IClient client, RequestFunction function, AMFDataList params)
    {
        log.info("removeOldFiles()");
        String streamName = new String();
        if(params != null && params.size() > 1)
        {
            AMFData streamNameAmf = getParam(params, 3);
            streamName = streamNameAmf.toString();
        }
        else if(params.size()> 0)
        {
            streamName = params.getString(0);
        }

        // A name equals its own File.getName() only when it has no directory part, so "a/../b" is
        // refused and only files directly in the client's stream folder are deleted.
        if(!streamName.isEmpty() && streamName.equals(new File(streamName).getName()))
        {
            File stream = client.getStreamFile(streamName, "flv");
            log.info(streamName);
            if (stream.exists())
            {
                stream.delete();
            }
        }
    }


    /**
     * Remote call with stream name and file mode as its first two arguments; it records the name
     * for deletion on disconnect before the name is checked.
     */
    public void chmodStream(IClient client, RequestFunction function, AMFDataList params)
    {
        AMFData streamNameAmf = getParam(params, 3);
        String streamName = streamNameAmf.toString();
        String streamMod = getParam(params, 4).toString();
        _lastStreamName.put(client.getClientId(), streamName);
        log.info("chmodStream(" + streamName + "," + streamMod + ")");
        File stream;
        String[] cmd;
        try
        {
            if (!streamName.isEmpty() && streamName.equals(new File(streamName).getName()))
            {
                stream = client.getStreamFile(streamName, "flv");
                // The mode string goes to the chmod program as one argument, and waitFor blocks
                // this handler until chmod exits; start and waitFor failures are logged by the
                // catch.
                cmd = new String[] {"chmod", streamMod, stream.getAbsolutePath()};
                new ProcessBuilder(cmd).inheritIO().start().waitFor();
            }
        }
        catch(Exception e)
        {
            log.info(e.toString());
        }
    }

    /**
     * Only records the client's stream name so that onDisconnect can delete the file later, then
     * answers the call.
     */
    public void setStreamName(IClient client, RequestFunction function, AMFDataList params)
    {
        AMFData streamNameAmf = getParam(params, 3);
        String streamName = streamNameAmf.toString();
        _lastStreamName.put(client.getClientId(), streamName);
        log.info("setStreamName(" + streamName + ")");
        sendResult(client, params, "Stream name was set");
    }

    /**
     * Answers the client with a status and message object: failure for an invalid key, a key for
     * other software or an expired key, and success once the key is stored.
     */
    public void verifyLicenseKey(IClient client, RequestFunction function, AMFDataList params)
    {
        AMFData keyAmf = getParam(params, 3);
        String key = keyAmf.toString();
        log.info("verifyLicenseKey(" + key + ")");
        // DLK throws, and does not return invalid, when the decoded date, user count or hex part
        // cannot be parsed; that exception leaves this handler.
        LKR lkr = DLK(key);
        log.info("testThemKey(" + lkr.valid + "," + lkr.expirationDate + "," + lkr.softKey + ")");
        if(!lkr.valid)
        {
            AMFDataObj err = new AMFDataObj();
            err.put("status", "fail");
            err.put("message", "This is not a valid key.");
            sendResult(client, params, err);
            return;
        }
        else if(!lkr.softKey.equals("vrhd") && !lkr.softKey.equals("vrsd"))
        {
            AMFDataObj err = new AMFDataObj();
            err.put("status", "fail");
            err.put("message", "This key is not for this software.");
            sendResult(client, params, err);
            return;
        }
        else if (lkr.softKey.equals("vrhd"))
        {
            client.call("setHD");
        }

        Boolean expired = false;
        if(!lkr.expirationDate.equals("00000000"))
        {
            String day = lkr.expirationDate.substring(0, 2);
            String month = lkr.expirationDate.substring(2, 4);
            String year = lkr.expirationDate.substring(4, 8);
            Calendar expiredate = Calendar.getInstance();
            expiredate.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
            if (expiredate.getTimeInMillis() < System.currentTimeMillis())
            {
                expired = true;
            }
        }
        if(expired)
        {
            AMFDataObj err = new AMFDataObj();
            err.put("status", "fail");
            err.put("message", "This key has expired.");
            sendResult(client, params, err);
            // The connection was already accepted in onConnect so that this call could arrive, so
            // an expired key sends the failure result and then rejects the client.
            client.rejectConnection();
            return;
        }
        else
        {
            ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(true);
            // getOrCreate makes the object if onConnect found none; after flush, onConnect for
            // later clients finds "key" and takes the expiry and domain path instead of asking
            // again.
            ISharedObject lk = sharedObjects.getOrCreate("licensekey");
            lk.setProperty("key", lkr.key);
            lk.setProperty("expirationDate", lkr.expirationDate);
            lk.setProperty("usersLimit", lkr.usersLimit);
            lk.setProperty("softKey", lkr.softKey);
            lk.setProperty("domainNames", lkr.domainNames);
            lk.flush();
            client.call("afterKeyCheck");
            AMFDataObj err = new AMFDataObj();
            err.put("status", "success");
            err.put("message", "This is a valid unexpired key.");
            sendResult(client, params, err);
            return;
        }
    }

    /**
     * Checks and unscrambles a key: the last character is a check digit, the rest is put through
     * nine rounds of segment reordering, and the result is read as an 8-character date, a 4-digit
     * user count and a hex-coded soft key followed by domain names.
     */
    public LKR DLK(String key)
    {
        log.info("DLK(" + key + ")");
        String initialKey = key;
        int totalSum = 0;
        // Keys shorter than 17 characters are marked invalid without further checks.
        if(key.length() < 17)
        {
            LKR licenseKeyResponse = new LKR();
            licenseKeyResponse.valid = false;
            return licenseKeyResponse;
        }
        int controlNumber = 0;
        try
        {
            // A last character that is not a digit throws NumberFormatException, which marks the
            // key invalid.
            controlNumber = Integer.parseInt(key.substring(key.length()-1));
        }
        catch(NumberFormatException e)
        {
            LKR licenseKeyResponse = new LKR();
            licenseKeyResponse.valid = false;
            return licenseKeyResponse;
        }
        key = key.substring(0, key.length()-1);
        // Non-digit characters throw and are skipped, so only digits add to the sum; for "A1B2C3"
        // the sum is 6 and the check digit must be 6.
        for (int i=0; i < key.length(); i++)
        {
            int s = 0;
            try
            {
                s = Integer.parseInt(key.substring(i, i+1));
                totalSum += s;
            }
            catch(NumberFormatException e){}
        }
        if(totalSum%10 != controlNumber)
        {
            LKR licenseKeyResponse = new LKR();
            licenseKeyResponse.valid = false;
            return licenseKeyResponse;
        }
        // Each round splits the key from the front into segments of lengths i, 2i, 4i and so on up
        // to 128i, the last one cut short at the key's end, then rebuilds the key from those
        // lengths in reverse order.
        for (int j=9; j>0; j--)
        {
            int i = j;
            String prepart1="";
            String prepart2="";
            String prepart3="";
            String prepart4="";
            String prepart5="";
            String prepart6="";
            String prepart7="";
            String prepart8="";
            try
            {
                // Each substring that runs past the key's end is replaced by whatever is left from
                // its start, and a segment whose start is past the end stays empty.
                prepart1 = key.substring(0, i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (key.length()>0)
                {
                    prepart1 = key.substring(0);
                }
            }
            try
            {
                prepart2 = key.substring(i, i+2*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i < key.length())
                {
                    prepart2 = key.substring(i);
                }
            }
            try
            {
                prepart3 = key.substring(i+2*i, i+2*i+4*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i+2*i < key.length())
                {
                    prepart3 = key.substring(i+2*i);
                }
            }
            try
            {
                prepart4 = key.substring(i+2*i+4*i, i+2*i+4*i+8*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i+2*i+4*i < key.length())
                {
                    prepart4 = key.substring(i+2*i+4*i);
                }
            }
            try
            {
                prepart5 = key.substring(i+2*i+4*i+8*i, i+2*i+4*i+8*i+16*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i+2*i+4*i+8*i < key.length())
                {
                    prepart5 = key.substring(i+2*i+4*i+8*i);
                }
            }
            try
            {
                prepart6 = key.substring(i+2*i+4*i+8*i+16*i, i+2*i+4*i+8*i+16*i+32*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i+2*i+4*i+8*i+16*i < key.length())
                {
                    prepart6 = key.substring(i+2*i+4*i+8*i+16*i);
                }
            }
            try
            {
                prepart7 = key.substring(i+2*i+4*i+8*i+16*i+32*i, i+2*i+4*i+8*i+16*i+32*i+64*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i+2*i+4*i+8*i+16*i+32*i < key.length())
                {
                    prepart7 = key.substring(i+2*i+4*i+8*i+16*i+32*i);
                }
            }
            try
            {
                prepart8 = key.substring(i+2*i+4*i+8*i+16*i+32*i+64*i, i+2*i+4*i+8*i+16*i+32*i+64*i+128*i);
            }
            catch (IndexOutOfBoundsException e)
            {
                if (i+2*i+4*i+8*i+16*i+32*i+64*i < key.length())
                {
                    prepart8 = key.substring(i+2*i+4*i+8*i+16*i+32*i+64*i);
                }
            }

            String part1="";
            String part2="";
            String part3="";
            String part4="";
            String part5="";
            String part6="";
            String part7="";
            String part8="";
            try
            {
                // The part lengths are taken in reverse: part8 is the first prepart8.length()
                // characters and part1 is the last prepart1.length(). With 20 characters and i=9
                // the lengths are 9 and 11, so part2 is characters 0 to 10, part1 is 11 to 19, and
                // the key becomes the last 9 characters followed by the first 11.
                part1 = key.substring(prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length()+prepart3.length()+prepart2.length(),
                    prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length()+prepart3.length()+prepart2.length()+prepart1.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part2 = key.substring(prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length()+prepart3.length(),
                    prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length()+prepart3.length()+prepart2.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part3 = key.substring(prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length(),
                    prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length()+prepart3.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part4 = key.substring(prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length(),
                    prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length()+prepart4.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part5 = key.substring(prepart8.length()+prepart7.length()+prepart6.length(),
                    prepart8.length()+prepart7.length()+prepart6.length()+prepart5.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part6 = key.substring(prepart8.length()+prepart7.length(), prepart8.length()+prepart7.length()+prepart6.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part7 = key.substring(prepart8.length(),prepart8.length()+prepart7.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            try
            {
                part8 = key.substring(0,prepart8.length());
            }
            catch (IndexOutOfBoundsException e)
            {

            }
            // This rebuilt key is the input to the next round, running from i=9 down to i=1.
            key = part1  + part2  + part3  + part4  + part5  + part6  + part7  + part8;
        }

        LKR licenseKeyResponse = new LKR();
        licenseKeyResponse.key = initialKey;
        // Fixed layout after the rounds: characters 0 to 7 are the ddMMyyyy expiry, 8 to 11 are a
        // decimal user count, and the rest is hex.
        licenseKeyResponse.expirationDate = key.substring(0, 8);
        licenseKeyResponse.usersLimit = Integer.parseInt(key.substring(8, 12));
        String domainInHex = key.substring(12);
        String domainInStr = "";
        // Steps two characters at a time and turns each pair into one character, so "41" becomes
        // 'A'; an odd-length tail makes the last substring throw.
        for(int j=0; j < domainInHex.length(); j++, j++)
        {
        domainInStr += (char) Integer.parseInt(domainInHex.substring(j, j+2), 16);
        }
        // The first four decoded characters are the soft key that verifyLicenseKey checks, and the
        // rest is the "?"-separated domain list that onConnect splits.
        licenseKeyResponse.softKey = domainInStr.substring(0,4);
        domainInStr = domainInStr.substring(4);
        licenseKeyResponse.domainNames = domainInStr;
        return licenseKeyResponse;
    }
    /**
     * Remote call with a stream name and a command string; it only runs for a plain file name with
     * no directory part, and builds an ffmpeg command that writes an MP4 next to the FLV.
     */
    public void convertFLV(final IClient client, RequestFunction function, AMFDataList params) throws Exception
    {
        String streamName = getParam(params, 3).toString();
        String cmdString = getParam(params, 4).toString();
        if (!streamName.equals(new File(streamName).getName()))
        {
            return;
        }
        File stream = client.getStreamFile(streamName, "flv");
        // Removes "name.flv" from the absolute path to leave the stream folder with its trailing
        // separator, to which the ffmpeg program, input and output names are appended.
        String thePathTo = stream.getAbsolutePath().replaceFirst(streamName + ".flv", "");
        String[] ffmpegParams;

        try
        {
            int start = cmdString.indexOf("]");
            int stop =  cmdString.lastIndexOf("[");
            // Keeps the text from two characters after the first "]" up to two before the last
            // "[", dropping the bracketed ends and one separating space on each side: "a] -c:v
            // libx264 [b" gives "-c:v libx264". If either bracket is missing, substring throws an
            // exception that the IOException catch does not handle.
            cmdString = cmdString.substring(start + 2, stop - 1);
            // Splits on single spaces, so a double space yields an empty argument that is passed
            // on to ffmpeg unchanged.
            ffmpegParams = cmdString.split(" ");
            List<String> cmd = new ArrayList<String>();
            cmd.add(thePathTo + "ffmpeg");
            cmd.add("-i");
            cmd.add(thePathTo + streamName + ".flv");
            for(final String p: ffmpegParams)
            {
                log.info("CMD PARAMS: " + p);
                cmd.add(p);
            }

            cmd.add(thePathTo + streamName + ".mp4");

            final ProcessBuilderWrapper pbw = new ProcessBuilderWrapper(cmd);
            final Timer timer = new Timer();
            // Polls immediately and then every 1000 ms on the timer's own thread, and keeps
            // polling until getConversionStatus returns true.
            timer.schedule(new TimerTask() 
            {
                @Override
                public void run()
                {
                    if (pbw.getConversionStatus())
                    {
                        client.call("conversionFinished", null, new Object[] {"success", streamName});
                        // Cancelling after the success call stops further polls, so the client
                        // gets conversionFinished once per conversion.
                        timer.purge();
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }
        catch (IOException e)
        {
            log.info("Error converting file " + e.toString());
        }
    }
}
