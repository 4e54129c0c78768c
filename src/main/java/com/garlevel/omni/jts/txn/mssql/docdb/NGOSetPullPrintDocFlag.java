/*
 * Sets a document's pull-print flag by calling PRTSetDocFlag with the user, host, document index,
 * flag and a version number. The procedure's status is then wrapped in an NGOSetPullPrintDocFlag
 * XML reply. A negative status adds an Error element looked up for that code. Parse and database
 * failures are logged, mapped to error codes and rethrown from finally as a JTSException, after
 * the statement has been closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOSetPullPrintDocFlag extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML		= null;
		
		CallableStatement cstmt		= null; 
		int errCode					= 0;
		String errMsg				= null;

		try
		{
			int userDBId			= Integer.parseInt(parser.getValueOf("UserDBId"));

			int documentIndex			= Integer.parseInt(parser.getValueOf("DocumentIndex"));
			
			// Only the first character of PullPrintFlag is used. An empty value throws
			// StringIndexOutOfBoundsException, which the general catch maps to -1000.
			char pullPrintFlag		= (parser.getValueOf("PullPrintFlag").charAt(0));
			
			String versionNoStr			= parser.getValueOf("VersionNo");
			// The version is cut to at most one digit after the point. For "2.345", indexOf gives
			// 1 and substring(0, min(5, 3)) gives "2.3". "12" stays "12", and an empty value
			// becomes "0.00".
			versionNoStr				= (versionNoStr.equals("") ? "0.00" : (versionNoStr.indexOf('.') < 0 ? versionNoStr : versionNoStr.substring(0,Math.min(versionNoStr.length(),versionNoStr.indexOf('.')+2))));
			BigDecimal versionNo		= new BigDecimal(versionNoStr);
			
//	Formulate and execute query.
			cstmt	= con.prepareCall("exec PRTSetDocFlag ?,?,?,?,?");
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.setInt(3,documentIndex);
			// The flag is sent as a two-character string: the character followed by a space.
			cstmt.setString(4,pullPrintFlag+" ");
			cstmt.setBigDecimal(5,versionNo);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));						
			
			cstmt.execute();
			// Status stays 0 if the procedure returns no result set or a result set with no rows.
			int status		= 0;
			ResultSet rs		= cstmt.getResultSet();
			if(rs != null)
			{
				// When several rows come back, the first column of the last row becomes the
				// status.
				while(rs.next())
				{
					status		= rs.getInt(1);
				}
			}//end of if rs
			
			outputXML = new StringBuffer();
			outputXML.append(generator.createOutputFile("NGOSetPullPrintDocFlag"));
			outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));
			if(status<0)
			{
				outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			}			
			outputXML.append(generator.closeOutputFile("NGOSetPullPrintDocFlag"));
			parser = null;
		}
		catch(SQLException sqlExc)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlExc);
			errCode		= -1003;
			if(sqlExc.getErrorCode() == 0)
			{
				errMsg = new JTSSQLError(sqlExc.getSQLState()).getMessage()+"(SQL State : "+sqlExc.getSQLState()+")";
			}
			else
			{
				errMsg		= sqlExc.getMessage();
			}
		}
		catch(NumberFormatException numExc)
		{
			DatabaseTransactionServer.errorlog.debug("",numExc);
			errCode		= -1012;
		}
		catch(NullPointerException nullExc)
		{
			DatabaseTransactionServer.errorlog.debug("",nullExc);
			errCode		= -1001;
		}		
		catch(Exception allExc)
		{
			DatabaseTransactionServer.errorlog.debug("",allExc);
			errCode		= -1000;
			errMsg = allExc.toString();
		}
		catch(Error err)
		{
			errCode		= -1000;
			errMsg		= err.toString();
		}
		finally//Finally should not return anything.
		{
			try
			{
				if(cstmt != null)
				{
					cstmt.close();
				}
			}
			catch(Exception exp)
			{}
			
			if (errCode != 0)
			{
				// The exception thrown here replaces the return, so outputXML is returned only
				// when no error code was set.
				throw new JTSException(errCode,errMsg);
			}
		}
		return outputXML.toString();
	}
}
