/*
 * Describes a detected printer: ports, address, model, location, PostScript support, MAC address
 * and whether it was added by hand. getName formats a display name according to the naming-method
 * preference. getId builds the local ID through PrinterIdInfoUtil from the manual flag, host name
 * and FTP port only.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

import java.net.InetAddress;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PrinterIdInfoUtil;

public class SpspPrinterInfo {

	private String hostName;
	private String ftpPort;
	private String rawPort;
	private InetAddress inetAddress = null;
	private String modelName;
	private String location;
	private boolean existsPS;
	private String macAddress;

	/**
	 * 手動追加フラグ
	 */
	private boolean manualFlag;

	/**
	 * Strings default to a single space rather than null, so getName can call trim and startsWith
	 * without null checks and treats the default location as blank. The ports default to 21 and
	 * 9100.
	 */
	public SpspPrinterInfo() {
		hostName = " ";
        ftpPort = "21";
        rawPort = "9100";
        modelName = " ";
        location = " ";
        existsPS = false;
        macAddress = " ";
        manualFlag = false;
	}

	public String getName() {
		StringBuilder name = new StringBuilder();

        String namingMethod = DefaultSharedPreferenceUtil.getNamingMethod();
        String displayModelName = modelName;
        // Drops a leading "sharp " prefix in any letter case; for example "Sharp ABC" becomes
        // "ABC".
        if (displayModelName.toLowerCase(Locale.US).startsWith("sharp ")) {
            displayModelName = modelName.substring("sharp ".length());
        }

        if(DefaultSharedPreferenceUtil.PREFERENCEVALUE_NAMINGMETHOD_LOCATION.equals(namingMethod)) {
            // SNMP:modelNameOID(モデル名) + SNMP:locationOID(設置場所)
            name.append(displayModelName);

            if(location.trim().length() > 0) {
                name.append('(');
                name.append(location);
                name.append(')');
            }
        } else {
            // SNMP:modelNameOID(モデル名) + ホスト名(IPアドレス、ホスト名)
            name.append(displayModelName);
            name.append('(');
            name.append(hostName);
            name.append(')');
        }
		return name.toString();
	}

    /**
     * The raw port, model, location and MAC address take no part, so two infos with the same
     * manual flag, host name and FTP port give the same ID.
     */
    public String getId() {
      SpspPrinterIdInfo spspPrinterIdInfo = new SpspPrinterIdInfo();
	    spspPrinterIdInfo.setManualFlag(isManualFlag());
	    spspPrinterIdInfo.setHostName(hostName);
      spspPrinterIdInfo.setFtpPort(ftpPort);

      return PrinterIdInfoUtil.getLocalId(spspPrinterIdInfo);
    }

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(String ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getRawPort() {
		return rawPort;
	}

	public void setRawPort(String rawPort) {
		this.rawPort = rawPort;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isExistsPS() {
		return existsPS;
	}

	public void setExistsPS(boolean existsPS) {
		this.existsPS = existsPS;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

    /**
     * 手動追加フラグ
     * @return 手動追加フラグ
     */
    public boolean isManualFlag() {
        return manualFlag;
    }

    /**
     * 手動追加フラグを設定
     * @param manualFlag 手動追加フラグ
     */
    public void setManualFlag(boolean manualFlag) {
        this.manualFlag = manualFlag;
    }
}
