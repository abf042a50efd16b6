/*
 * Finds printers on the local network over SNMP and reads their details. getIpAddresses sends a
 * hand-built SNMP GET to the IPv4 broadcast address and to the IPv6 all-nodes group, asks each
 * device that replies for its MAC through getMacInformation, reduces addresses that share a MAC to
 * their IPv4 form, and filters the result by the active network type. getPrinterInfo then queries
 * one address for its product ID, model name, language, raw port, location and MAC, rejects
 * devices that fail the ID or name checks, and may walk the description table through
 * getPsOptions. getStapleOptions walks the staple table in a separate call. getPrinterInfo,
 * getPsOptions and getStapleOptions poll the thread's interrupt flag and a shared GetMibEndInfo
 * end flag, and return null when either is set.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.BroadcastInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.GetMibEndInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.PsOptions;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.StapleOptions;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SupportModelNumbers;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.NetworkUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.SupportModelNumbersUtil;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Its only instance state is the community string. Each SNMP4J-based method opens and closes its
 * own session, so calls share nothing beyond that string and any GetMibEndInfo the caller passes
 * in.
 */
public class SnmpManager {

    /**
     * LOG_TAG
     */
    private static final String TAG = SnmpManager.class.getSimpleName();

    /**
     * SNMP_PRINTERNAME
     */
    private static final String OID_MODELNAME = "1.3.6.1.2.1.1.1.0";

    /**
     * RAW_PORT
     */
    private static final String OID_RAWPORT = "1.3.6.1.4.1.2385.2.1.3.2.1.3.10760.14.1";

    /**
     * place
     */
    private static final String OID_PLACE = "1.3.6.1.2.1.1.6.0";

    /**
     * MacAddress
     */
    private static final String OID_MACADDRESS = "1.3.6.1.2.1.2.2.1.6.1";

    /**
     * sysObjectID
     */
    private static final String OID_SHARP_PRODUCTID = "1.3.6.1.2.1.1.2.0";

    /**
     * sysObjectID(Prefix of enterprises Value)
     */
    private static final String OID_SHARP_PRODUCTID_VALUE_PREFIX = "1.3.6.1.4.1.2385.3.1.";

    /**
     * SNMP port
     */
    private static final int SNMPPORT = 161;
    /**
     * Value returned for a missing MIB instance
     */
    private static final String OID_NULL = "noSuchInstance";

    /**
     * Staple
     */
    private static final String OID_STAPLEOPTIONS = "1.3.6.1.2.1.43.33.1.1.3";

    /**
     * FTP port
     */
    private static final String OID_FTPPORT = "1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1";

    /**
     * Staple option: top left
     */
    private static final String OID_STAPLEOPTION_STAPLETOPLEFT = "4";

    /**
     * Staple option: top right
     */
    private static final String OID_STAPLEOPTION_STAPLETOPRIGHT = "6";

    /**
     * Staple option: dual
     */
    private static final String OID_STAPLEOPTION_STAPLEDUAL = "10";

    /**
     * Staple option: saddle stitch
     */
    private static final String OID_STAPLEOPTION_SADDLESTITCH = "8";


    /**
     * Description
     */
    private static final String OID_PRINTERDESCRIPTION = "1.3.6.1.2.1.43.15.1.1.5";

    /**
     * retry Count
     */
    private static final int GETMIB_RETRYCOUNT = 3;
    /**
     * LanguageIndex
     */
    private static final String OID_LANG_INDEX = "1.3.6.1.2.1.43.5.1.1.10.1";

    /**
     * LanguageName
     */
    private static final String OID_LANG_PREFIX = "1.3.6.1.2.1.43.7.1.1.4.1.";
    /**
     * Language codes. getOidByDisplayLang produces them, and getCharset maps each one to a charset
     * name when a non-printable location is decoded.
     */
    private static final String OID_LANG_2001 = "2001";
    private static final String OID_LANG_2002 = "2002";
    private static final String OID_LANG_2003 = "2003";
    private static final String OID_LANG_2024 = "2024";
    private static final String OID_LANG_2025 = "2025";
    private static final String OID_LANG_2026 = "2026";
    private static final String OID_LANG_2251 = "2251";
    private static final String OID_LANG_2253 = "2253";
    private static final String OID_LANG_2255 = "2255";
    private static final String OID_LANG_2257 = "2257";

    /**
     * Community String
     */
    private String communityString;

    /**
     * SnmpManager Constructor
     * @param communityString(String)Community String
     */
    public SnmpManager(String communityString) {
        // Every request made by this instance uses this community string: the raw broadcast packet
        // and each SNMP4J CommunityTarget.
        this.communityString = communityString;
    }

    /**
     * IpAddress Obtain
     * @param broadcastInfo(BroadcastInfo)Broadcast Information
     * @return ipAddresses(List<InetAddress>)IP Address List
     */
    public List<InetAddress> getIpAddresses(BroadcastInfo broadcastInfo) {
        // Returns null if the thread is interrupted at any checkpoint. Returns an empty list when
        // broadcastInfo is null or reports neither address family. Otherwise it returns the
        // filtered printer addresses. Each family it probes blocks for at least 2000 ms, because
        // its receive loop only ends when a receive times out.
        LogUtil.d(TAG, "getIpAddresses Start:" + communityString);
        // isInterrupted only reads the flag and does not clear it, so the interrupt stays visible
        // to the caller after each early return.
        Thread threadObject = Thread.currentThread();
        if (threadObject.isInterrupted()) {
            return null;
        }
        Map<String,String> multicastResultMapMacAddress = new HashMap<String, String>();
        List<InetAddress> ipAddressList = new ArrayList<InetAddress>();
        if (broadcastInfo != null && (broadcastInfo.isExistsIPv4() || broadcastInfo.isExistsIPv6())) {
            byte[] requestData;

            // The request is built once and the same bytes are sent on IPv4 and on IPv6.
            requestData = getRequestData(communityString);
            //IPv4 broadcast
            if (broadcastInfo.isExistsIPv4() && broadcastInfo.getBroadcastIPv4Address() != null) {
                LogUtil.d(TAG, "getIpAddresses:IPv4 Start:" + communityString);
                MulticastSocket multicastSocket = null;
                try {
                    // A MulticastSocket with no arguments binds to an ephemeral local port.
                    // Replies from devices come back to that port, and this socket receives them.
                    multicastSocket = new MulticastSocket();
                    InetSocketAddress socketAddress = new InetSocketAddress(broadcastInfo.getBroadcastIPv4Address(), SNMPPORT);
                    DatagramPacket outPacket = new DatagramPacket(requestData, 0, requestData.length, socketAddress);

                    // Broadcast must be enabled before sending to a broadcast address, or the send
                    // can fail.
                    multicastSocket.setBroadcast(true);
                    multicastSocket.send(outPacket);
                    // The timeout is set after the send and before the first receive. Each receive
                    // waits at most 2000 ms from the previous reply, so the window keeps
                    // stretching while replies keep arriving.
                    multicastSocket.setSoTimeout(2000);

                    // If an interrupt arrives during the send, the method stops here before any
                    // reply is collected.
                    if (threadObject.isInterrupted()) {
                        return null;
                    }
                    // collect responses until the receive timeout ends the loop
                    do {
                        // A fresh 1024-byte buffer is used for every reply. Only the sender
                        // address is used; the reply content itself is never parsed.
                        byte[] buffer = new byte[1024];
                        DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
                        multicastSocket.receive(inPacket);
                        // The lookup runs inline before the next receive. It can take up to 12 s
                        // per sender: two requests with three 2000 ms attempts each.
                        String macAddress = getMacInformation(inPacket.getAddress().toString(),inPacket.getAddress(), false, null);

                        multicastResultMapMacAddress.put(inPacket.getAddress().toString(), macAddress);

                    } while (!threadObject.isInterrupted());
                    // This is reached only when the interrupt flag is seen between replies. A
                    // receive timeout leaves the loop through the catch below instead.
                    return null;

                } catch (RuntimeException e) {
                    // Runtime exceptions are rethrown. Only checked exceptions, such as the
                    // SocketTimeoutException that ends the loop, are swallowed so the method can
                    // go on to IPv6 and filtering.
                    throw e;
                } catch (Exception e) {
                    // A receive timeout lands here. That is the normal end of the IPv4 phase, and
                    // the replies gathered so far stay in the map.
                    e.printStackTrace();
                } finally {
                    if (multicastSocket != null) {
                        // The socket is closed on every exit path, including the interrupted
                        // return inside the loop.
                        multicastSocket.close();
                    }
                }
            }
            // This interrupt check applies only when IPv4 was attempted. When only IPv6 exists,
            // the IPv6 phase starts without checking first.
            if (broadcastInfo.isExistsIPv4() && threadObject.isInterrupted()) {
                return null;
            }
            //IPv6 broadcast
            if (broadcastInfo.isExistsIPv6()) {
                LogUtil.d(TAG, "getIpAddresses:IPv6 Start:" + communityString);
                MulticastSocket multicastSocket = null;
                try {
                    // The IPv6 phase mirrors the IPv4 phase. It writes into the same map, so a
                    // device answering on both families can be matched by MAC later.
                    multicastSocket = new MulticastSocket();
                    // FF02::1 is the link-local all-nodes multicast group. Joining it and setting
                    // a TTL of 1 keeps the request on the local link.
                    InetAddress group = InetAddress.getByName("FF02::1");
                    multicastSocket.joinGroup(group);
                    multicastSocket.setTimeToLive(1);
                    DatagramPacket outPacket = new DatagramPacket(requestData, 0, requestData.length, group, SNMPPORT);

                    multicastSocket.setBroadcast(true);
                    multicastSocket.send(outPacket);
                    // The same 2000 ms receive window applies here as in the IPv4 phase.
                    multicastSocket.setSoTimeout(2000);

                    if (threadObject.isInterrupted()) {
                        return null;
                    }
                    // collect responses until the receive timeout ends the loop
                    do {
                        byte[] buffer = new byte[1024];
                        DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
                        multicastSocket.receive(inPacket);
                        // The lookup is sent to the IPv6 sender address. Its MAC result is what
                        // lets filterIPV4IPV6AddressByMACAddress pair this address with the
                        // device's IPv4 entry.
                        String macAddress = getMacInformation(inPacket.getAddress().toString(),inPacket.getAddress(), false, null);

                        multicastResultMapMacAddress.put(inPacket.getAddress().toString(), macAddress);

                    } while (!threadObject.isInterrupted());
                    // Like the IPv4 phase, this is reached only on interrupt. A timeout exits
                    // through the catch.
                    return null;
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                }
            }
            // Filtering is skipped if the thread was interrupted during the IPv6 phase.
            if (threadObject.isInterrupted()) {
                return null;
            }
            // filter by MAC Address
            List<String> multicastResultAddress = filterIPV4IPV6AddressByMACAddress(multicastResultMapMacAddress);

            // This removes the duplicates left by the MAC filter. The HashSet does not keep the
            // order in which replies arrived.
            List<String> ipList = getAllDataWithoutDuplicates(multicastResultAddress);

            for (int i = 0; i < ipList.size(); i++) {
                try {
                    // Removing "/" turns the InetAddress text back into a literal that getByName
                    // can parse. A scoped IPv6 literal keeps its "%" suffix. Entries that fail to
                    // parse are dropped.
                    InetAddress detectIPAddress = InetAddress.getByName(ipList.get(i).replace("/", ""));
                    ipAddressList.add(detectIPAddress);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            // The connection type decides how the list is filtered below.
            boolean isEthernet = NetworkUtil.isEthernetConnected(SpspApplication.getContext());
            boolean isWifi = NetworkUtil.isWifiConnected(SpspApplication.getContext());

            List<InetAddress> ipEthernetList = new ArrayList<InetAddress>();
            if (isEthernet) {
                // When Ethernet connected, do not add Wi-Fi segment
                for (InetAddress element : ipAddressList) {
                    // An address whose text contains "wlan", such as an IPv6 address scoped to a
                    // wlan interface, is treated as a Wi-Fi address and left out.
                    if (element.toString().contains("wlan")) {
                        // Wi-Fi segment
                        continue;
                    }
                    ipEthernetList.add(element);
                }
            } else if (isWifi) {
                // On Wi-Fi without Ethernet, the list is returned without filtering.
                return ipAddressList;
            }
            // When neither Ethernet nor Wi-Fi is reported connected, ipEthernetList is still
            // empty, so an empty list is returned.
            ipAddressList = ipEthernetList;
        }
        return ipAddressList;
    }

    /**
     * get the result distinct
     * @param (List<String>)multicastaddressList
     * @return (List<String>)ipList
     */
    private static List<String> getAllDataWithoutDuplicates(List<String>multicastAddressList) {
        // Returns the distinct strings in the order a HashSet yields them, not in input order.
        Set<String> multicastAddressSet = new HashSet<String>();
        List<String> ipList = new ArrayList<String>();
        multicastAddressSet.addAll(multicastAddressList);
        ipList.addAll(multicastAddressSet);
        return ipList;
    }

    /**
     * filter by MACAddress
     * @param (Map<String, String>)multicastResultMapMacAddress
     * @return (List<String>)filteredIPv4Address
     */
    private static List<String> filterIPV4IPV6AddressByMACAddress(
            Map<String, String> multicastResultMapMacAddress) {
        List<String> filteredIPv4Address = new ArrayList<String>();

        for (Map.Entry<String, String> entry1 : multicastResultMapMacAddress.entrySet()) {
            String inetAddressWithScope1 =entry1.getKey();
            String macAddress1 =entry1.getValue();

            // A null MAC means the lookup got no answer. Such an entry matches only its own key,
            // so it is always a group of one and is never merged with others.
            List<String> similarIPV4IPV6Addresses = new ArrayList<String>();
            for (Map.Entry<String, String> entry2 : multicastResultMapMacAddress.entrySet()) {
                String inetAddressWithScope2 =entry2.getKey();
                String macAddress2 =entry2.getValue();

                // A device whose MAC lookup got no answer (null) is a group of its own.
                if (macAddress1 == null ? inetAddressWithScope1.equals(inetAddressWithScope2)
                        : macAddress2 != null && macAddress1.trim().equalsIgnoreCase(macAddress2.trim())) {
                    similarIPV4IPV6Addresses.add(inetAddressWithScope2);
                }
            }
            // A lone address is kept even when it is IPv6. This is how devices reachable only over
            // IPv6 stay in the result.
            if(similarIPV4IPV6Addresses.size() == 1){
                filteredIPv4Address.add(similarIPV4IPV6Addresses.get(0));
            }else if(similarIPV4IPV6Addresses.size() > 1){

                //get the IPv4 address and add it into the list.
                for(int j=0;j<similarIPV4IPV6Addresses.size();j++){
                    try {
                        // Any address that fails to parse is skipped, and the rest of the group is
                        // still checked.
                        String address = similarIPV4IPV6Addresses.get(j);
                        // A scoped key such as "/fe80::1%wlan0" is cut to the text between the
                        // leading "/" and the "%". An unscoped key just has its "/" removed.
                        String addressString = (address.contains("%") ? address.substring(1,
                                address.indexOf("%")) : address.replace("/", ""));
                        InetAddress inetAddress = InetAddress.getByName(addressString);

                        // Only IPv4 members of a multi-address group are kept, under their
                        // original key. A group made only of IPv6 addresses adds nothing.
                        if (inetAddress instanceof Inet4Address) {
                            filteredIPv4Address.add(address);
                        }
                    }catch (Exception e){
                        // do nothing
                    }
                }
            }
        }
        // The returned list can hold duplicates, one copy per member of each merged group.
        return filteredIPv4Address;
    }

    /**
     * MAC Address Obtain
     * @param ipAddressWithScope (String)IP Address Information(Scope included.)
     * @param ipAddress (InetAddress)IP Address
     * @param flag (boolean)manual flag
     * @param getMibEndInfo (GetMibEndInfo)getMIB End Information
     * @return macAddress (String)MAC Address
     */
    private String getMacInformation(String ipAddressWithScope, InetAddress ipAddress,
             boolean flag, GetMibEndInfo getMibEndInfo) {
        // First probes the device with the product-ID and model-name OIDs, then asks for the MAC
        // OID. Either step makes up to three attempts with a 2000 ms timeout each. Returns the MAC
        // text, "" if the response held no binding with the MAC OID, or null if either step never
        // got a response or an IOException occurred.
        Snmp snmp = null;
        try {

            // listen() starts the transport's receive side. Without it, get() would wait out the
            // timeout with no response.
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setAddress(new UdpAddress(ipAddress, SNMPPORT));
            comtarget.setCommunity(new OctetString(communityString));
            comtarget.setVersion(SnmpConstants.version2c);

            // Retry(0)
            comtarget.setRetries(0);
            // Library retries are set to 0, so the explicit loops below control the attempts: up
            // to three, 2000 ms each.
            comtarget.setTimeout(2000);
            PDU requestPDU = new PDU();
            // The probe's contents are not read. A response of any kind is enough to go on to the
            // MAC request.
            requestPDU.add(new VariableBinding(new OID(OID_SHARP_PRODUCTID)));
            requestPDU.add(new VariableBinding(new OID(OID_MODELNAME)));
            ResponseEvent respEvent = null;
            int numRetries = 0;
            // snmp.get returns a ResponseEvent whose response is null on timeout. The loop repeats
            // only in that case and stops at the first real response.
            while(numRetries < GETMIB_RETRYCOUNT){
                respEvent = snmp.get(requestPDU, comtarget);
                if(respEvent != null && respEvent.getResponse() != null){
                    break;
                }
                numRetries++;
            }
            // This stays "" when the MAC response holds no binding with exactly the MAC OID.
            String macAddress = "";
            if (respEvent != null && respEvent.getResponse() != null) {
                // The same PDU is cleared and reused, so only the MAC binding is sent in the
                // second request.
                requestPDU.clear();
                requestPDU.add(new VariableBinding(new OID(OID_MACADDRESS)));
                numRetries = 0;
                while(numRetries < GETMIB_RETRYCOUNT){
                    respEvent = snmp.get(requestPDU, comtarget);
                    if(respEvent != null && respEvent.getResponse() != null){
                        break;
                    }
                    numRetries++;
                }
                 if (respEvent != null && respEvent.getResponse() != null) {
                    // The getVariableBindings result is cast to Vector, as the same call is used
                    // in getPrinterInfo.
                    Vector<VariableBinding> recVBs = (Vector<VariableBinding>)respEvent.getResponse().getVariableBindings();
                    for (int j = 0; j < recVBs.size(); j++) {
                        VariableBinding recVB = recVBs.get(j);
                        // The OID is compared as dotted text, so only the exact MAC instance OID
                        // counts.
                        if (recVB.getOid().toString().equals(OID_MACADDRESS)) {
                            macAddress = recVB.getVariable().toString();
                        }
                    }
                    // The session is closed here and the variable set to null, so the finally
                    // block does not close it a second time.
                    snmp.close();
                    snmp = null;
                    requestPDU.clear();
                    return macAddress;
                }
           }
        } catch (IOException e) {
            // do nothing
        } finally {
            try {
                if(snmp != null)
                    snmp.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        // Null is returned when a step never got a response or an IOException occurred. Callers
        // store it as the MAC for that sender.
        return null;
    }

    /**
     * Decodes a hex string with the charset of the given language
     * @param rawValue (String)raw value
     * @param languageIndex (String)language Code
     * @return byteString (String)decoded string
     */
    private static String decodeHex(String rawValue, String languageIndex) {
        // Reads the text two characters at a time as hex byte values and decodes the bytes with
        // the charset chosen by getCharset. For example, "4142" becomes the bytes 0x41 and 0x42
        // before decoding. A non-hex pair, or a charset name the platform does not support, makes
        // the method return "".
        StringReader strReader = new StringReader(rawValue);
        ByteArrayOutputStream baOut = new ByteArrayOutputStream();

        try {
            char[] buf = new char[2];
            String chr;
            int len;
            // StringReader.read returns -1 at the end of the text, which ends the loop.
            while ((len = strReader.read(buf)) > 0) {
                // A final read that returns a single character is skipped, so an odd trailing hex
                // digit is dropped.
                if (len == 2) {
                    chr = String.valueOf(buf);
                    baOut.write(Integer.parseInt(chr, 16));
                }
            }
            // An unsupported charset name throws UnsupportedEncodingException, which is an
            // IOException. It is caught below.
            return new String(baOut.toByteArray(), getCharset(languageIndex));
        } catch (NumberFormatException | IOException e) {
            //do nothing
        }
        return "";
    }

    /**
     * Charset Obtain
     * @param languageIndex (String)language Code
     * @return ret (String)Encoding
     */
    private static String getCharset(String languageIndex) {
        // Maps a language code to a charset name. A code not listed, including "", gets
        // ISO-8859-1. A null argument would throw, because switch on a String dereferences it;
        // getPrinterInfo never passes null.
        String ret = "";
        switch (languageIndex) {
        case OID_LANG_2001:
            ret = "windows-1252";
            break;
        case OID_LANG_2002:
            ret = "windows-1250";
            break;
        case OID_LANG_2003:
            ret = "windows-1254";
            break;
        case OID_LANG_2024:
            ret = "Shift-JIS";
            break;
        case OID_LANG_2025:
            ret = "GB2312";
            break;
        case OID_LANG_2026:
            ret = "Big5";
            break;
        case OID_LANG_2251:
            ret = "windows-1251";
            break;
        case OID_LANG_2253:
            ret = "windows-1253";
            break;
        case OID_LANG_2255:
            ret = "windows-1255";
            break;
        case OID_LANG_2257:
            ret = "windows-1257";
            break;
        default:
            // The fallback charset maps every byte value to a character, so decoding with it never
            // fails.
            ret = "ISO-8859-1";
            break;
        }
        return ret;
    }

    /**
     * Maps the app's display-language resource string to a language code, defaulting to 2001. This
     * method never produces 2255 or 2257; those codes can only come from the device's own language
     * lookup.
     */
    private static String getOidByDisplayLang(String displayLang) {
        String language = OID_LANG_2001;
        switch (displayLang) {
            case "cs":
            case "hu":
            case "sk":
            case "pl":
                language = OID_LANG_2002;
                break;
            case "tr":
                language = OID_LANG_2003;
                break;
            // The match is on exact strings, so only the literal "zh-rTW" selects 2026 and a plain
            // "zh" selects 2025.
            case "zh-rTW":
                language = OID_LANG_2026;
                break;
            case "ru":
                language = OID_LANG_2251;
                break;
            case "ja":
                language = OID_LANG_2024;
                break;
            case "zh":
                language = OID_LANG_2025;
                break;
            case "el":
                language = OID_LANG_2253;
                break;
            default:
                language = OID_LANG_2001;
                break;
        }
        return language;
    }

    /**
     * GetMIB SysObjectID Request Data Get
     * @param community (String)Community String
     * @return byteBuffer (byte[])request data
     */
    private byte[] getRequestData(String community) {
        // These fixed bytes are appended unchanged after the community string. Their count, 27,
        // enters the outer length byte written below.
        byte[] buffer = {(byte) 0xA0, 0x19, 0x02, 0x01, 0x01, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00,
                0x30, 0x0e, 0x30, 0x0c, 0x06, 0x08, 0x2b, 0x06, 0x01, 0x02, 0x01, 0x01, 0x01, 0x00,
                0x05, 0x00};

        // The list grows because the community string's length varies between instances.
        ArrayList<Byte> list = new ArrayList<>();

        byte[] communityBytes;
        try {
            // Characters that are not ASCII are replaced during encoding. The empty-array fallback
            // keeps the length arithmetic valid.
            communityBytes = community.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // do nothing
            communityBytes = new byte[0];
        }

        // totalLen counts every byte after the first two: three version bytes, two community
        // header bytes, the community, and the 27 fixed bytes. For a community of 6 characters it
        // is 27 + 5 + 6 = 38.
        int totalLen = buffer.length + 5 + communityBytes.length;
        list.add((byte) 0x30);
        // Only the low eight bits of totalLen are written, as a single byte.
        list.add((byte) ((totalLen) & 0x0FF));
        list.add((byte) 0x02);
        list.add((byte) 0x01);
        list.add((byte) 0x01);// SNMP version (v2c)
        list.add((byte) 0x04);
        // The community length is also written as one byte, directly before the community bytes.
        list.add((byte) communityBytes.length);
        for (byte b : communityBytes)
            list.add(b);// Community String
        // The fixed PDU bytes follow the community string.
        for (int i = 0; i < buffer.length; i++) {
            list.add(buffer[i]);
        }

        // The list of Byte objects is copied into a primitive array for DatagramPacket.
        byte[] byteBuffer = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            byteBuffer[i] = list.get(i);
        }
        return byteBuffer;
    }

    /**
     * PsOption MIB Information Get
     * @param ipAddress (InetAddress)IP Address
     * @param getMibEndInfo (GetMibEndInfo)getMibEndInfo
     * @return psOptions (psOptions)psOptions
     */
    private PsOptions getPsOptions(InetAddress ipAddress, GetMibEndInfo getMibEndInfo) {
        // Walks the description table with GETNEXT, one row per request. Sets existsMFP when any
        // step answers without error, and stops once a row's text matches the search text
        // case-insensitively. Returns null on interrupt, on the end flag, or on IOException.
        LogUtil.d(TAG, "getPsOptions Start:" + communityString + ":" + ipAddress.getHostAddress());

        PsOptions psOptions = new PsOptions();
        Snmp snmp = null;
        PDU requestPDU = null;
        Thread threadObject = Thread.currentThread();
        // The check runs before any session opens, so an already finished discovery does no
        // network work.
        if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
            return null;
        }

        // targetOID marks the subtree. The walk stops when a returned OID leaves it.
        OID targetOID = new OID(OID_PRINTERDESCRIPTION);
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setAddress(new UdpAddress(ipAddress, SNMPPORT));
            comtarget.setCommunity(new OctetString(communityString));
            comtarget.setVersion(SnmpConstants.version2c);

            // Retry(0)
            comtarget.setRetries(0);
            comtarget.setTimeout(2000);

            ResponseEvent respEvent;
            // requestOid moves forward to each returned OID, so every GETNEXT continues from the
            // last row seen.
            OID requestOid = targetOID;
            PDU responsePDU;
            do {
                // This is reset every step, so a response from an earlier row can never be
                // mistaken for this row's answer.
                responsePDU = null;
                requestPDU = new PDU();
                requestPDU.setType(PDU.GETNEXT);
                requestPDU.add(new VariableBinding(requestOid));

                // Up to three attempts per row. A response carrying an error status counts as a
                // failed attempt, the same as a timeout.
                int numRetries = 0;
                while (numRetries < GETMIB_RETRYCOUNT) {
                    // The flags are checked before every send, so cancellation takes effect within
                    // one 2000 ms timeout.
                    if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
                        return null;
                    }
                    respEvent = snmp.getNext(requestPDU, comtarget);
                    if (respEvent != null) {
                        responsePDU = respEvent.getResponse();
                        if (responsePDU != null && responsePDU.getErrorStatus() == PDU.noError) {
                            break;
                        }
                    } else {
                        responsePDU = null;
                    }
                    numRetries++;
                }

                // This check also catches a flag set during the last attempt, before the result is
                // used.
                if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
                    return null;
                }

                // Any error-free response marks existsMFP, even one whose OID falls outside the
                // subtree.
                if (responsePDU != null && responsePDU.getErrorStatus() == PDU.noError) {
                    psOptions.setExistsMFP(true);
                    VariableBinding vb = responsePDU.get(0);
                    OID retOID = vb.getOid();
                    String returnSTR = vb.getVariable().toString();
                    LogUtil.d(TAG, "getPsOptions MIB:" + communityString + ":" + ipAddress.getHostAddress() + ":" + retOID.toString() + ":" + returnSTR);
                    // The walk stops on an exception binding such as endOfMibView, on an OID that
                    // did not advance, or on an OID whose first targetOID.size() parts differ from
                    // the target, which means it has left the subtree.
                    if (!vb.isException() && !requestOid.equals(retOID) && targetOID.leftMostCompare(targetOID.size(), retOID) == 0) {
                        // Locale.US keeps lower-casing independent of the device's default locale.
                        if (returnSTR.toLowerCase(Locale.US).contains("postscript")) {
                            psOptions.setExistsPS(true);
                        }
                    } else {
                        break;
                    }
                    // The walk continues only while no match has been found; the first match ends
                    // it.
                    if (!psOptions.isExistsPS()) {
                        requestOid = retOID;
                    } else {
                        break;
                    }
                } else {
                    // If all three attempts fail, the walk ends and the flags found so far are
                    // kept.
                    break;
                }
            } while (true);

        } catch (IOException e) {
            // do nothing
            return null;
        } finally {
            try {
                if(snmp != null)
                    snmp.close();
            } catch (IOException e) {
                // do nothing
            }
        }

        // These logs run only when the walk ended normally, not on a null return.
        LogUtil.d(TAG, "getPsOptions isExistsMFP:" + communityString + ":" + ipAddress.getHostAddress() + ":" + psOptions.isExistsMFP());
        LogUtil.d(TAG, "getPsOptions isExistsPS:" + communityString + ":" + ipAddress.getHostAddress() + ":" + psOptions.isExistsPS());
        return psOptions;
    }

    /**
     * StapleOption MIB Information Get
     * @param ipAddress (InetAddress)IP Address
     * @param getMibEndInfo (getMibEndInfo)getMibEndInfo
     * @return stapleOptions (StapleOptions)stapleOptions
     */
    public StapleOptions getStapleOptions(InetAddress ipAddress, GetMibEndInfo getMibEndInfo) {
        // Walks the staple table with GETNEXT, using the same retry and cancellation rules as
        // getPsOptions. Each row of the expected shape sets one of three capability flags by its
        // value. Once all three are found, it sets the shared end flag and stops. Returns null on
        // interrupt, end flag or IOException.
        LogUtil.d(TAG, "getStapleOptions Start:" + communityString + ":" + ipAddress.getHostAddress());
        Thread threadObject = Thread.currentThread();
        // The check comes before any session opens, so a discovery already marked ended skips the
        // walk.
        if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
            return null;
        }

        StapleOptions stapleOptions = new StapleOptions();
        Snmp snmp = null;
        PDU requestPDU = null;

        // The walk is limited to OIDs under this base, checked with leftMostCompare below.
        OID targetOID = new OID(OID_STAPLEOPTIONS);
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setAddress(new UdpAddress(ipAddress, SNMPPORT));
            comtarget.setCommunity(new OctetString(communityString));
            comtarget.setVersion(SnmpConstants.version2c);

            // Retry(0)
            comtarget.setRetries(0);
            comtarget.setTimeout(2000);

            ResponseEvent respEvent;
            OID requestOid = targetOID;
            PDU responsePDU;
            // Each pass sends one GETNEXT from the last OID seen. The loop ends only through a
            // break or a return.
            do {
                responsePDU = null;
                requestPDU = new PDU();
                requestPDU.setType(PDU.GETNEXT);
                requestPDU.add(new VariableBinding(requestOid));

                int numRetries = 0;
                while (numRetries < GETMIB_RETRYCOUNT) {
                    if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
                        return null;
                    }
                    respEvent = snmp.getNext(requestPDU, comtarget);
                    if (respEvent != null) {
                        responsePDU = respEvent.getResponse();
                        if (responsePDU != null && responsePDU.getErrorStatus() == PDU.noError) {
                            break;
                        }
                    } else {
                        responsePDU = null;
                    }
                    numRetries++;
                }

                if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
                    return null;
                }

                if (responsePDU != null && responsePDU.getErrorStatus() == PDU.noError) {
                    // Any error-free response marks existsMFP, even when the row is later ignored.
                    stapleOptions.setExistsMFP(true);
                    VariableBinding vb = responsePDU.get(0);
                    OID retOID = vb.getOid();
                    String returnSTR = vb.getVariable().toString();
                    LogUtil.d(TAG, "getStapleOptions MIB:" + communityString + ":" + ipAddress.getHostAddress() + ":" + retOID.toString() + ":" + returnSTR);
                    // The walk stops on an exception binding, on an OID that did not advance, or
                    // on one outside the base subtree.
                    if (!vb.isException() && !requestOid.equals(retOID) && targetOID.leftMostCompare(targetOID.size(), retOID) == 0) {
                        // Only rows whose OID has exactly four parts beyond the base count, with 1
                        // as the first of those parts and 30 as the third. For example,
                        // base.1.x.30.y qualifies, while base.2.x.30.y is skipped but still
                        // advances the walk.
                        if (targetOID.size()+4 == retOID.size() && retOID.getValue()[retOID.size()-4] == 1 && retOID.getValue()[retOID.size()-2] == 30) {
                            // Values 4 and 6 both set the single-staple flag. Any value not listed
                            // is ignored.
                            switch (returnSTR) {
                            case OID_STAPLEOPTION_STAPLETOPLEFT:
                                stapleOptions.setExistsStapleSingle(true);
                                break;
                            case OID_STAPLEOPTION_STAPLETOPRIGHT:
                                stapleOptions.setExistsStapleSingle(true);
                                break;
                            case OID_STAPLEOPTION_STAPLEDUAL:
                                stapleOptions.setExistsStapleDual(true);
                                break;
                            case OID_STAPLEOPTION_SADDLESTITCH:
                                stapleOptions.setExistsSaddleStitch(true);
                                break;
                            default:break;
                            }
                            // Once all three flags are set, no further row can change the result.
                            // The shared end flag then makes every other call polling the same
                            // GetMibEndInfo return null.
                            if (stapleOptions.isExistsStapleSingle()&&
                                    stapleOptions.isExistsStapleDual()&&
                                    stapleOptions.isExistsSaddleStitch()) {
                                if(getMibEndInfo != null){
                                    getMibEndInfo.setEnd(true);
                                }
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                    // The walk advances past every in-subtree row, including rows whose shape or
                    // value was ignored.
                    requestOid = retOID;
                } else {
                    break;
                }
            } while (true);

        } catch (IOException e) {
            // do nothing
            return null;
        } finally {
            try {
                if(snmp != null)
                    snmp.close();
            } catch (IOException e) {
                // do nothing
            }
        }

        LogUtil.d(TAG, "getStapleOptions isExistsMFP:" + communityString + ":" + ipAddress.getHostAddress() + ":" + stapleOptions.isExistsMFP());
        LogUtil.d(TAG, "getStapleOptions isExistsStapleSingle:" + communityString + ":" + ipAddress.getHostAddress() + ":" + stapleOptions.isExistsStapleSingle());
        LogUtil.d(TAG, "getStapleOptions isExistsStapleDual:" + communityString + ":" + ipAddress.getHostAddress() + ":" + stapleOptions.isExistsStapleDual());
        LogUtil.d(TAG, "getStapleOptions isExistsSaddleStitch:" + communityString + ":" + ipAddress.getHostAddress() + ":" + stapleOptions.isExistsSaddleStitch());
        // The returned object reflects only the rows seen before the walk stopped.
        return stapleOptions;
    }

    /**
     * PrinterInfo Get
     * @param hostName (String)Host Name
     * @param ipAddress (InetAddress)IP Address
     * @param flag (boolean)manual flag
     * @param getMibEndInfo (GetMibEndInfo )getMibEndInfo
     * @return spspPrinterInfo (SpspPrinterInfo)SpspPrinterInfo
     */
    public SpspPrinterInfo getPrinterInfo(String hostName, InetAddress ipAddress,
            boolean flag, GetMibEndInfo getMibEndInfo) {
        // Runs up to three GET rounds: identity checks, the language name, then port, location and
        // MAC. It may then walk the description table. Returns null when the device fails a check,
        // stops answering, raises an IOException, or when the interrupt or end flag is seen. On
        // success it sets the end flag, so other calls sharing that GetMibEndInfo stop.
        LogUtil.d(TAG, "getPrinterInfo Start:" + communityString + ":" + hostName);

        Thread threadObject = Thread.currentThread();
        if (threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()) {
            return null;
        }

        // This is filled field by field; it is returned only when every round succeeds.
        SpspPrinterInfo spspPrinterInfo = new SpspPrinterInfo();
        Snmp snmp = null;
        PDU requestPDU = null;
        try {

            // These stay false on a manual lookup (flag true), because the model-number checks are
            // skipped then.
            boolean isGriffinType = false;
            boolean isMaintenanceFreeType = false;
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setAddress(new UdpAddress(ipAddress, SNMPPORT));
            comtarget.setCommunity(new OctetString(communityString));
            comtarget.setVersion(SnmpConstants.version2c);

            // Retry(0)
            comtarget.setRetries(0);
            comtarget.setTimeout(2000);

            // The first request asks for the language index, product ID and model name together in
            // one PDU.
            requestPDU = new PDU();
            requestPDU.add(new VariableBinding(new OID(OID_LANG_INDEX)));
            requestPDU.add(new VariableBinding(new OID(OID_SHARP_PRODUCTID)));
            requestPDU.add(new VariableBinding(new OID(OID_MODELNAME)));
            int numRetries = 0;
            ResponseEvent respEvent = null;
            while(numRetries < GETMIB_RETRYCOUNT){
                respEvent = snmp.get(requestPDU, comtarget);
                // The flags are checked after each get, so a cancelled discovery does not go on to
                // use a late response.
                if(threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()){
                   return null;
                }
                if(respEvent != null && respEvent.getResponse() != null){
                    break;
                }
                numRetries++;
            }
            if (respEvent != null && respEvent.getResponse() != null) {
                Vector<VariableBinding> recVBs = (Vector<VariableBinding>)respEvent.getResponse().getVariableBindings();
                // This stays "" when the index is missing or not an integer, which skips the
                // language-name lookup.
                String languageIndex = "";
                // This starts true. A response that lacks the product-ID or model-name binding
                // does not fail the check on that account.
                boolean objectidCheck = true;
                for (int j = 0; j < recVBs.size(); j++) {
                    VariableBinding recVB = recVBs.get(j);
                    LogUtil.d(TAG, "getPrinterInfo MIB:" + communityString + ":" + hostName + ":" + recVB.getOid().toString() + ":" + recVB.getVariable().toString());
                    if (recVB.getOid().toString().equals(OID_SHARP_PRODUCTID)) {
                        if (!recVB.getVariable().toString().equals(OID_NULL)) {
                            // check prefix
                            String objectID = recVB.getVariable().toString();
                            // The product ID must begin with the product-ID prefix. Otherwise the
                            // loop ends and the device is rejected.
                            objectidCheck = objectID.startsWith(OID_SHARP_PRODUCTID_VALUE_PREFIX);
                            if (!objectidCheck) {
                                break;
                            }
                            // On a manual lookup any ID with the prefix is accepted. Automatic
                            // discovery also requires the model number to be on a supported list.
                            if (!flag) {
                                // check model number
                                String modelNumber = getModelNumber(objectID);
                                // The supported model lists are loaded on every call that reaches
                                // this point.
                                SupportModelNumbers supportModelNumbers = SupportModelNumbersUtil.getProperties();
                                objectidCheck = isAdobePSModel(modelNumber, supportModelNumbers);
                                if (!objectidCheck) {
                                    break;
                                }
                                // These two flags decide later whether the description table is
                                // walked.
                                isGriffinType = isGriffinTypeModel(modelNumber, supportModelNumbers);
                                isMaintenanceFreeType = isMaintenanceFreeTypeModel(modelNumber, supportModelNumbers);
                            }
                        } else {
                            // A product ID of noSuchInstance rejects the device.
                            objectidCheck = false;
                            break;
                        }
                    } else if (recVB.getOid().toString().equals(OID_MODELNAME)) {
                        // The model name must be present and must begin with the expected text,
                        // compared in lower case, or the device is rejected.
                        if (!recVB.getVariable().toString().equals(OID_NULL) && recVB.getVariable().toString().toLowerCase().startsWith("sharp")) {
                            spspPrinterInfo.setModelName(recVB.getVariable().toString());
                        } else {
                            objectidCheck = false;
                            break;
                        }
                    } else if (recVB.getOid().toString().equals(OID_LANG_INDEX)) {
                        if (!recVB.getVariable().toString().equals(OID_NULL)) {
                            // The value is kept only if it parses as an integer, because it
                            // becomes the last part of the language-name OID.
                            languageIndex = recVB.getVariable().toString();
                            try{
                                Integer.parseInt(languageIndex);
                            }catch(NumberFormatException e){
                                languageIndex = "";
                            }
                        }
                    }
                }

                // A failed check leads to a null return, with no further requests sent.
                if (objectidCheck) {
                    String languageCode = "";
                    if(!"".equals(languageIndex)){
                        requestPDU.clear();
                        // The index is appended to the language prefix. For example, index 3 gives
                        // "1.3.6.1.2.1.43.7.1.1.4.1.3".
                        requestPDU.add(new VariableBinding(new OID(OID_LANG_PREFIX+languageIndex)));
                        numRetries = 0;
                        while(numRetries < GETMIB_RETRYCOUNT){
                            respEvent = snmp.get(requestPDU, comtarget);
                            if(threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()){
                               return null;
                            }
                            if(respEvent != null && respEvent.getResponse() != null){
                                break;
                            }
                            numRetries++;
                        }
                        if (respEvent != null && respEvent.getResponse() != null) {
                            recVBs = (Vector<VariableBinding>)respEvent.getResponse().getVariableBindings();
                            for (int j = 0; j < recVBs.size(); j++) {
                                VariableBinding recVB = recVBs.get(j);
                                LogUtil.d(TAG, "getPrinterInfo MIB:" + communityString + ":" + hostName + ":" + recVB.getOid().toString() + ":" + recVB.getVariable().toString());
                                // The first binding that is not noSuchInstance supplies the
                                // language code that getCharset uses.
                                if (!recVB.getVariable().toString().equals(OID_NULL)) {
                                    languageCode = recVB.getVariable().toString();
                                    break;
                                }
                            }
                        }
                    }
                    // With no code from the device, the app's display-language resource string
                    // selects one.
                    if("".equals(languageCode)){
                        languageCode = getOidByDisplayLang(SpspApplication.getResourceString(R.string.lang));
                    }
                    // The third request fetches the raw port, location and MAC in one PDU.
                    requestPDU.clear();
                    requestPDU.add(new VariableBinding(new OID(OID_RAWPORT)));
                    requestPDU.add(new VariableBinding(new OID(OID_PLACE)));
                    requestPDU.add(new VariableBinding(new OID(OID_MACADDRESS)));
                    numRetries = 0;
                    while(numRetries < GETMIB_RETRYCOUNT){
                        respEvent = snmp.get(requestPDU, comtarget);
                        if(threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()){
                           return null;
                        }
                        if(respEvent != null && respEvent.getResponse() != null){
                            break;
                        }
                        numRetries++;
                    }
                    if (respEvent != null && respEvent.getResponse() != null) {
                        recVBs = (Vector<VariableBinding>)respEvent.getResponse().getVariableBindings();
                        for (VariableBinding recVB : recVBs) {
                            LogUtil.d(TAG, "getPrinterInfo MIB:" + communityString + ":" + hostName + ":" + recVB.getOid().toString() + ":" + recVB.getVariable().toString());
                            if (recVB.getOid().toString().equals(OID_RAWPORT)) {
                                try{
                                    String rawPort = recVB.getVariable().toString();
                                    // Parsing serves only as validation. The port is stored as
                                    // text, and a non-numeric value falls back to "9100".
                                    Integer.parseInt(rawPort);
                                    spspPrinterInfo.setRawPort(rawPort);
                                }catch(NumberFormatException e){
                                    spspPrinterInfo.setRawPort("9100");
                                }
                            }else if (recVB.getOid().toString().equals(OID_MACADDRESS)) {
                                spspPrinterInfo.setMacAddress(recVB.getVariable().toString());
                            }else if (recVB.getOid().toString().equals(OID_PLACE)) {

                                try {
                                    // If the value is not an OctetString, the cast fails. The
                                    // location is then left unset and the method continues.
                                    OctetString oct = (OctetString) recVB.getVariable();
                                    if (oct.isPrintable()) {
                                        spspPrinterInfo.setLocation(recVB.getVariable().toString());

                                    } else {
                                        // A non-printable OctetString prints as colon-separated
                                        // hex. The colons are removed so decodeHex reads plain
                                        // byte pairs.
                                        String decodedStr = decodeHex(recVB.getVariable()
                                                .toString().replaceAll(":", ""),
                                                languageCode);
                                        spspPrinterInfo.setLocation(decodedStr);

                                    }
                                } catch (Exception e) {
                                    // do nothing
                                }
                                // An empty location, whether blank on the device or from a failed
                                // decode, is stored as a single space.
                                if("".equals(spspPrinterInfo.getLocation())){
                                    spspPrinterInfo.setLocation(" ");
                                }
                            }
                        }
                        spspPrinterInfo.setInetAddress(ipAddress);
                        spspPrinterInfo.setManualFlag(flag);
                        spspPrinterInfo.setHostName(hostName);
                        // The session is closed before getPsOptions, which opens its own. The
                        // variable is set to null so the finally block does not close it again.
                        snmp.close();
                        snmp = null;
                    } else {
                        // Returns null when the port, location and MAC request never got a
                        // response.
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                // Returns null when the first identity request never got a response.
                return null;
            }

            // Read with Java precedence, the condition is flag || (!isGriffinType &&
            // !isMaintenanceFreeType). When it holds, MFP and PS support are assumed without a
            // walk.
            PsOptions psOptions = new PsOptions();
            if(flag || !isGriffinType && !isMaintenanceFreeType){
                psOptions.setExistsMFP(true);
                psOptions.setExistsPS(true);
            }else{
                // This can return null on cancellation or IOException. The check below then leaves
                // existsPS at its default.
                psOptions = getPsOptions(ipAddress, getMibEndInfo);
                LogUtil.d(TAG, "getPsOptions End:" + communityString + ":" + ipAddress.getHostAddress());
            }
            if(threadObject.isInterrupted() || getMibEndInfo != null && getMibEndInfo.isEnd()){
                return null;
            }
            if (psOptions != null) {
                spspPrinterInfo.setExistsPS(psOptions.isExistsPS());
            }
            // Marks the shared discovery as finished. getPsOptions, getStapleOptions and
            // getPrinterInfo calls polling this object return null at their next check.
            if (getMibEndInfo != null) {
                getMibEndInfo.setEnd(true);
            }
        } catch (IOException e) {
            // do nothing
            return null;
        } finally {
            try {
                if(snmp != null)
                    snmp.close();
            } catch (IOException e) {
                // do nothing
            }
        }

        LogUtil.d(TAG, "getPrinterInfo getId:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getId());
        LogUtil.d(TAG, "getPrinterInfo getModelName:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getModelName());
        LogUtil.d(TAG, "getPrinterInfo getLocation:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getLocation());
        LogUtil.d(TAG, "getPrinterInfo getHostName:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getHostName());
        LogUtil.d(TAG, "getPrinterInfo getRawPort:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getRawPort());
        // getInetAddress is safe to dereference here, because every path that reaches this line
        // has called setInetAddress.
        LogUtil.d(TAG, "getPrinterInfo IP Address:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getInetAddress().getHostAddress());
        LogUtil.d(TAG, "getPrinterInfo isExistsPS:" + communityString + ":" + hostName + ":" + spspPrinterInfo.isExistsPS());
        LogUtil.d(TAG, "getPrinterInfo getMacAddress:" + communityString + ":" + hostName + ":" + spspPrinterInfo.getMacAddress());
        LogUtil.d(TAG, "getPrinterInfo isManualFlag:" + communityString + ":" + hostName + ":" + spspPrinterInfo.isManualFlag());
        return spspPrinterInfo;
    }

    /**
     * Model Number Obtain
     * @param objectID (String)Object ID
     * @return modelNumber (String)Model Number
     */
    private String getModelNumber(String objectID) {
        // The limit -1 keeps empty parts, so a trailing "." still counts as one part.
        String[] objectIDs = objectID.split("\\.", -1);
        // The prefix plus "1" splits into 10 parts. Index 9 is therefore the first component after
        // the product-ID prefix.
        String[] prefixParts = OID_SHARP_PRODUCTID_VALUE_PREFIX.concat("1").split("\\.", -1);

        String modelNumber = "";
        if (objectIDs != null && objectIDs.length >= prefixParts.length) {
            // For example, "1.3.6.1.4.1.2385.3.1.123.4" gives "123". An ID with fewer than 10
            // parts gives "".
            modelNumber = objectIDs[prefixParts.length - 1];
        }

        return modelNumber;
    }

    /**
     * Adobe Support Model Check
     * @param modelNumber (String)Model Number
     * @param supportModelNumbers (SupportModelNumbers)support Model Numbers
     * @return ModelNumberCheck (boolean)Adobe Support Model Check
     */
    private boolean isAdobePSModel(String modelNumber, SupportModelNumbers supportModelNumbers) {
        // A model passes if it is on the installed list, on the Griffin list, or at or above the
        // maintenance-free threshold.
        if (Arrays.asList(supportModelNumbers.getInstalledAdobePSModelNumbers()).contains(modelNumber)) {
            return true;
        }

        if (isGriffinTypeModel(modelNumber, supportModelNumbers)) {
            return true;
        }

        if (isMaintenanceFreeTypeModel(modelNumber, supportModelNumbers)) {
            return true;
        }

        return false;
    }

    /**
     * Griffin Type Check
     * @param modelNumber (String)Model Number
     * @param supportModelNumbers (SupportModelNumbers)support Model Numbers
     * @return ModelNumberCheck (boolean)Griffin Type Check
     */
    private boolean isGriffinTypeModel(String modelNumber, SupportModelNumbers supportModelNumbers) {
        // The match is on exact strings, so "123" and "0123" count as different model numbers.
        return Arrays.asList(supportModelNumbers.getGriffinTypeModelNumbers()).contains(modelNumber);
    }

    /**
     * MaintenanceFree Type Check
     * @param modelNumber (String)Model Number
     * @param supportModelNumbers (SupportModelNumbers)support Model Numbers
     * @return ModelNumberCheck (boolean)MaintenanceFree Type Check
     */
    private boolean isMaintenanceFreeTypeModel(String modelNumber, SupportModelNumbers supportModelNumbers) {
        // A threshold of 0 turns the maintenance-free check off, so every model gets false.
        int supportModelNumber = supportModelNumbers.getMaintenanceFreeModelNumber();
        if (supportModelNumber != 0) {
            int number = 0;
            try {
                // A non-numeric model number, including "", counts as not maintenance-free instead
                // of throwing.
                number = Integer.parseInt(modelNumber);
            } catch (NumberFormatException e) {
                LogUtil.d("isMaintenanceFreeTypeModel", "NumberFormatException");
                return false;
            }

            // With a threshold of 500, model "512" passes and "499" does not.
            return number >= supportModelNumber;
        }

        return false;
    }
}
