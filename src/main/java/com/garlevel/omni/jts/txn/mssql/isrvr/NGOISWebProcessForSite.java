/*
 * Manages a site's web address mapping. The cabinet, site id, web address, port and an operation
 * code are read from the request. The code checks that the site exists in ISSite, then inserts,
 * reads or updates the site's ISSiteMap row, and writes the result as XML. A missing site produces
 * a nonzero Status, looked up through the SQLMessages procedure, and no mapping work is done.
 * Failures are mapped to numeric codes and rethrown as JTSException from the finally block after
 * the statements are closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOISWebProcessForSite extends NGOServerInterface{
	public String execute(Connection con,XMLParser xmlObj,XMLGenerator generator)throws JTSException{ 
		CallableStatement callableStmt = null;
		Statement resultStmt = null;
		PreparedStatement prepareStmt = null;
		ResultSet resultset = null;
		int errCode = 0;
		String errDesc = null;
		StringBuffer outPutStrBuff = null;
		try{
			int 	sts = 0;
			String CabinetName = null, WebAddress = null;
			short	Siteid = 0, WebProcessid = 0;
			int	WebPort = 0;
			CabinetName = xmlObj.getValueOf("CabinetName");
			// Non-numeric or out-of-range values (a site id above 32767, for example) throw
			// NumberFormatException and are reported as -1012.
			Siteid = Short.parseShort(xmlObj.getValueOf("Siteid"));
			WebAddress = xmlObj.getValueOf("WebAddress");
			WebPort = Integer.parseInt(xmlObj.getValueOf("WebPort"));
			WebProcessid = Short.parseShort(xmlObj.getValueOf("WebProcessid"));
			resultset = null;
			resultStmt = con.createStatement();
			// Each statement gets the query timeout configured for the request's cabinet.
			resultStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
			resultset = resultStmt.executeQuery("Select count(*) From ISSite Where SiteId = " + Siteid); 
			outPutStrBuff  = new StringBuffer(500); 
			outPutStrBuff.append(generator.createOutputFile("NGOISWebProcessForSite"));//Start Record
			// sts stays 0 unless the count query returns a row whose value is 0; in that case the
			// SQLMessages procedure supplies the status number for Site_Not_Found through its
			// second, output parameter.
			if(resultset != null && resultset.next())
				if(resultset.getShort(1) == 0)
				{ 
					callableStmt = con.prepareCall("exec SQLMessages ?,?");
					callableStmt.setString(1, "Site_Not_Found");
					callableStmt.registerOutParameter(2, java.sql.Types.INTEGER);   
					callableStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));		
					callableStmt.execute();			
					sts = callableStmt.getInt(2);
				}
			outPutStrBuff.append(generator.writeValueOf("Status",String.valueOf(sts)));//status
			// A nonzero status skips every mapping operation and reports the error text with a
			// null address and port -1; for example, an unknown Siteid 7 yields the SQLMessages
			// status, its message and WebPort -1.
			if(sts != 0){
				outPutStrBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(sts))); 
				outPutStrBuff.append(generator.writeValueOf("WebAddress",null)); 
				outPutStrBuff.append(generator.writeValueOf("WebPort",String.valueOf(-1))); 
			}else if(WebProcessid == 1)
			{ 
				// Operation code 1 adds a mapping row; the insert names no columns, so the three
				// values are taken in the table's column order.
				prepareStmt = con.prepareStatement("Insert into ISSiteMap values (?,?,?)");
				prepareStmt.setShort(1, Siteid);
				prepareStmt.setString(2, WebAddress);
				prepareStmt.setInt(3, WebPort);
				prepareStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
				prepareStmt.execute();
				outPutStrBuff.append(generator.writeValueOf("WebAddress",WebAddress));
				outPutStrBuff.append(generator.writeValueOf("WebPort",String.valueOf(WebPort)));
			}else if(WebProcessid == 2)
			{ 
				// The count statement is closed here because the variable is about to be
				// reassigned, and the finally block closes only the statement it still refers to;
				// closing it also closes the count result set.
				resultStmt.close();
				resultset = null;
				resultStmt = con.createStatement();
				resultStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
				resultset = resultStmt.executeQuery("Select WebAddress,WebPort from ISSiteMap where SiteId =" + Siteid); 
				// When the site has no mapping row, WebAddress and WebPort are left out of the
				// response and Status stays 0.
				if(resultset != null && resultset.next()){
					outPutStrBuff.append(generator.writeValueOf("WebAddress",resultset.getString(1)));
					outPutStrBuff.append(generator.writeValueOf("WebPort",String.valueOf(resultset.getInt(2))));
				}
			}else{ 
				// Any operation code other than 1 or 2, such as 0 or 3, updates the existing
				// mapping and echoes the new values back.
				prepareStmt = con.prepareStatement("Update ISSiteMap set WebAddress = ?, WebPort =? where SiteId = ?");
				prepareStmt.setString(1,WebAddress);
				prepareStmt.setInt(2,WebPort);
				prepareStmt.setShort(3,Siteid);
				prepareStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
				prepareStmt.execute();
				outPutStrBuff.append(generator.writeValueOf("WebAddress",WebAddress));
				outPutStrBuff.append(generator.writeValueOf("WebPort",String.valueOf(WebPort)));
			}//end of inner Else
			outPutStrBuff.append(generator.closeOutputFile("NGOISWebProcessForSite"));//End Record
		}catch(SQLException ex){
			errCode = -1003;
			errDesc = ex.getMessage();
			ErrorLogger.getError(ex);
		}catch (NumberFormatException nfe) {
			ErrorLogger.getError(nfe);
			errCode = -1012;
		}catch(NullPointerException npe){
			ErrorLogger.getError(npe);
			errCode = -1001;
		}catch(Exception ex){
			ErrorLogger.getError(ex);
			errCode = -1000;
			errDesc = ex.toString();
		}catch(Error er){
			ErrorLogger.getError(er);
			errCode = -1000;
			errDesc = er.toString();
		}					
		finally{
			try{
				if(callableStmt != null)	{callableStmt.close();callableStmt = null;}
				if(resultStmt != null)	{resultStmt.close(); resultStmt = null;}
				if(prepareStmt != null)	{prepareStmt.close();prepareStmt = null;}
			}catch(SQLException sqle){}
			// Because the exception is thrown from finally, the return below runs only when no
			// exception was caught.
			if(errCode != 0)
				throw new JTSException(errCode, errDesc);
		}					
		return outPutStrBuff.toString(); 	
	}

}
