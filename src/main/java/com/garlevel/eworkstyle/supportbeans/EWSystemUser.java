/*
 * Holds one system user's cabinet id, image server cabinet name, address and port, user type,
 * database id and index. The seven-argument constructor fills them, and they are read through the
 * getters.
 */
package com.garlevel.eworkstyle.supportbeans;

public class EWSystemUser
{
	/**
	 * cabinetId and userType are package-private and have no accessors, so EWGlobalUsers, in the
	 * same package, reads them directly when it matches records.
	 */
	String cabinetId = null;
	private String imgSrvrCabName=null;
	private String imgSrvrIP=null;
	private short imgSrvrPort=0;
	String userType=null;	
	private String userDbId=null;
	private String userIndex=null;
	
	/**
	 * Leaves every string field null and the port at 0.
	 */
	public EWSystemUser()
	{}
	
	public EWSystemUser(String cabinetId, String strImageServerCabName, String strImgSerIP, short iImgSerPort, String strUserType, String strUserDbID, String strUserIndex)
	{
		this.cabinetId = cabinetId;
		this.imgSrvrCabName = strImageServerCabName;
		this.imgSrvrIP = strImgSerIP;
		this.imgSrvrPort = iImgSerPort;
		this.userType = strUserType;
		this.userDbId = strUserDbID;
		this.userIndex = strUserIndex;
	}

	public String getImgSrvrCabName()
	{
		return this.imgSrvrCabName;
	}
	
	public void setImgSrvrCabName( String strImgSrvrCabName )
	{
		this.imgSrvrCabName = strImgSrvrCabName;
	}
	
	public String getImgSrvrIP()
	{
		return this.imgSrvrIP;
	}
	
	public void setImgSrvrIP( String strImgSrvrIP )
	{
		this.imgSrvrIP = strImgSrvrIP;
	}
	
	public short getImgSrvrPort()
	{
		return this.imgSrvrPort;
	}
	
	public void setImgSrvrPort(short strImgSrvrPort )
	{
		this.imgSrvrPort = strImgSrvrPort;
	}	
	
	public String getUserDbId()
	{
		return this.userDbId;
	}
	
	public void setUserDbId(String strUserDbId)
	{
		this.userDbId = strUserDbId;
	}
	public String getUserIndex()
	{
		return this.userIndex;
	}
	
	public void setUserIndex()
	{
		this.userIndex = userIndex;
	}
	
}
