/*
 * Holds the connection settings for one cabinet: the JTS host and port, the cabinet name, a text
 * encoding, and an optional image server host and port. The two main constructors set the first
 * four settings, and setters can change any field later. The copy constructor copies all six
 * fields. toString gives only the name, while getCabinetInfoString combines the name, host and
 * port.
 */
package com.garlevel.thumbnailmanager;

public class CabinetInfo
{
    private String cabinetName;
    private String jtsIp;
    private String strEncoding;
    private String imgServerIp;
    private int imgServerPort;
    private int port;

    /**
     * Encoding defaults to "UTF-8"; the image server IP stays null and its port 0 until the
     * setters are called.
     */
    public CabinetInfo(String jtsIp, int port, String cabinetName)
    {
        this.jtsIp=jtsIp;
        this.port=port;
        this.cabinetName=cabinetName;
        this.strEncoding="UTF-8";
    }

    public CabinetInfo(String jtsIp, int port, String cabinetName, String strEncoding)
    {
        this.jtsIp=jtsIp;
        this.port=port;
        this.cabinetName=cabinetName;
        this.strEncoding=strEncoding;
    }

    /**
     * Reuses the four-argument constructor for the JTS and encoding fields, then copies the image
     * server fields, which no constructor sets.
     */
    public CabinetInfo(CabinetInfo objCabinetInfo)
    {
        this(objCabinetInfo.getJtsIp(), objCabinetInfo.getJtsPort(), objCabinetInfo.getCabinetName(), objCabinetInfo.getCabinetEncoding());
        this.imgServerIp=objCabinetInfo.getImgSvrIp();
        this.imgServerPort=objCabinetInfo.getImgSvrPort();
    }

    public String getJtsIp()
    {
        return jtsIp;
    }

    public String getCabinetName()
    {
        return cabinetName;
    }

    public String getImgSvrIp()
    {
        return imgServerIp;
    }

    public int getImgSvrPort()
    {
        return imgServerPort;
    }

    public int getJtsPort()
    {
        return port;
    }

    public String getCabinetEncoding()
    {
        return this.strEncoding;
    }

    public void setJtsIp(String jtsIp)
    {
        this.jtsIp=jtsIp;
    }

    public void setJtsPort(int port)
    {
        this.port=port;
    }

    public void setCabinetName(String name)
    {
        this.cabinetName=name;
    }

    public void setImgSvrIp(String ip)
    {
        this.imgServerIp=ip;
    }

    public void setImgSvrPort(int port)
    {
        this.imgServerPort=port;
    }

    public void setCabinetEncoding(String strEnc)
    {
        this.strEncoding=strEnc;
    }

    public String toString()
    {
        return this.cabinetName;
    }

    public String getCabinetInfoString()
    {
        return (this.cabinetName + "@" + this.jtsIp + ":" + this.port);
    }
}
