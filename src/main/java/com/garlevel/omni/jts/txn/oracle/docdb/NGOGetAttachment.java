/*
 * Lists a document's attachments through the stored procedure PRTGetAttachment and returns them as
 * XML text. execute parses the database id, document index, page number, attachment name and
 * version from the request, cuts the version to one decimal place, binds these values and runs the
 * call. It then reads the return code from parameter 7. When that code is not negative, each
 * cursor row becomes an Attachment element inside Attachments, followed by a row count. Failures
 * become numeric codes that the finally block throws as JTSException after closing the statement.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

public class NGOGetAttachment extends NGOServerInterface 
{
	public String execute(Connection con,XMLParser xmlParser,XMLGenerator xmlGen)
				throws JTSException
	{
	    StringBuffer out = null; 

	    CallableStatement cstmt = null ;
	    ResultSet rs = null;
	    int osErrFound = 0;
	    String osErrMsg = null;

	    try
		{
			/* call the procedure in the following order
			@1(InDBId 					IN INT )
			@2(InHostId				IN VARCHAR2 )
			@3(InAttachmentName  		IN VARCHAR2 )
			@4(InVersionNo 			IN NUMBER )
			@5(InObjectIndex			IN INT )
			@6(InPageNo				IN INT )
			@7(OrRetCode  			 OUT INT)
			@8(OrOutCur				 OUT SYS_REFCURSOR)
			*/
	
			BigDecimal minor_version = null;
			int dbid=0;
			int ObjIndex = 0;
			int pageno = 0;
			String minor = null;
			String attachname= null ;
					
			// UserDBId, DocumentIndex and PageNo must all be numeric; an empty value fails
			// parseInt, and the call ends with code -1012.
			dbid = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			ObjIndex = Integer.parseInt(xmlParser.getValueOf("DocumentIndex"));
			pageno = Integer.parseInt(xmlParser.getValueOf("PageNo"));
			attachname = xmlParser.getValueOf("AttachmentName");
			minor = xmlParser.getValueOf("VersionNo");
			// A missing version defaults to "0.0".
			if (minor.equals("")) 
				minor="0.0";
			
			// keep one digit after the decimal point
			int index = minor.indexOf(".",0);
			// Everything after the first digit past the dot is dropped: "1.25" becomes "1.2", and
			// "2" has no dot and stays "2"; a value that ends in the dot, such as "3.", makes
			// substring throw StringIndexOutOfBoundsException, which is reported as -1000.
			if (index >= 0)
				minor = minor.substring(0,index+2);
			// new BigDecimal throws NumberFormatException for text such as "a.b", which is
			// reported as -1012.
			minor_version = new BigDecimal(minor);
	
			cstmt = con.prepareCall("{call PRTGetAttachment(?,?,?,?,?,?,?,?)}");
			cstmt.setInt(1,dbid);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
		 	
			// An empty attachment name is bound as NULL of type CHAR.
			if (attachname.equals("")) 
				cstmt.setNull(3,java.sql.Types.CHAR);
			else 
				cstmt.setString(3,attachname);
			
			cstmt.setBigDecimal(4,minor_version);	
			
			// A document index of zero or below is sent as NULL, but page 0 is still sent as a
			// value; only a negative page becomes NULL.
			if (ObjIndex > 0)
				cstmt.setInt(5,ObjIndex);
			else
				cstmt.setNull(5,java.sql.Types.INTEGER);
	
			if (pageno >= 0)
			 	cstmt.setInt(6,pageno);
			else
	 			cstmt.setNull(6,java.sql.Types.INTEGER);
		 	
	 		cstmt.registerOutParameter(7,java.sql.Types.INTEGER);    // OrRetCode
		 	cstmt.registerOutParameter(8,oracle.jdbc.OracleTypes.CURSOR); // OrOutCur
	
	        cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			
	        cstmt.execute();
			// Counts the cursor rows; it stays 0 when the cursor is null or empty, and that 0 is
			// still written as NoOfAttachments.
			int noRet = 0;
		    int dbErrFound = cstmt.getInt(7);
	
	        out = new StringBuffer(500);
		    out.append(xmlGen.createOutputFile("NGOGetAttachment")); 
			out.append(xmlGen.writeValueOf("Status", String.valueOf(dbErrFound)));
	
	        if (dbErrFound < 0)
				out.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(dbErrFound, con,dbid)));
	        else
	        {
				rs = (ResultSet)cstmt.getObject(8);
	            if(rs != null)
	            {
					// The Attachments wrapper is written as literal text, and only when a cursor
					// was returned.
					out.append("<Attachments>\n");
	           	
					while (rs.next())
					{
						// Each row writes columns 2 to 4 and column 7 directly, and joins columns
						// 5 and 6 with '#' into ISIndex, so 12 and 3 give "12#3"; when column 5 is
						// not null, wasNull reflects column 6, so a NULL there writes ISIndex as
						// null.
						noRet++;
			// generate XML here
						out.append("<Attachment>\n");
/*1*/					String tmpObjectIndex = rs.getString(2);			out.append(xmlGen.writeValueOf("ObjectIndex",(rs.wasNull() ? null : tmpObjectIndex.trim())));
/*2*/					String tmpObjectType = rs.getString(3);				out.append(xmlGen.writeValueOf("ObjectType",(rs.wasNull() ? null : tmpObjectType.trim())));
/*3*/					String tmpPageNo = rs.getString(4);					out.append(xmlGen.writeValueOf("PageNo",(rs.wasNull() ? null : tmpPageNo.trim())));
/*4*/					String tmpISIndex = rs.getString(5);
/*5*/					if (tmpISIndex != null) tmpISIndex += "#" + rs.getString(6);	out.append(xmlGen.writeValueOf("ISIndex",(rs.wasNull() ? null : tmpISIndex.trim())));
/*6*/					String tmpAttachmentName = rs.getString(7);			out.append(xmlGen.writeValueOf("AttachmentName",(rs.wasNull() ? null : tmpAttachmentName.trim())));
						out.append("</Attachment>\n");
					}
	
			
					out.append("</Attachments>\n");
			
	            }
				out.append(xmlGen.writeValueOf("NoOfAttachments", String.valueOf(noRet)));
	        }  // End of if DB err found
			// Closed after the branch, so the cursor is released whether or not any rows were
			// read.
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
	        out.append(xmlGen.closeOutputFile("NGOGetAttachment")); 
	    }
	    catch(SQLException ex)
	    {
	    	// These handlers write nothing to errorlog; only the code and the message reach the
	    	// caller.
	    	osErrFound = -1003;
	    	if ( ex.getErrorCode()==0 )
				osErrMsg = (new JTSSQLError(ex.getSQLState())).getMessage() + "(SQL State : " + ex.getSQLState() + ")" ;
	    	else
				osErrMsg = ex.getMessage();
	    }
	    catch(NumberFormatException e)
		{
			osErrFound = -1012;
		}
	    catch(NullPointerException ex)
	    {
	    	osErrFound = -1001;
	    }
	    catch(Exception ex)
	    {
	    	osErrFound = -1000;
	    	osErrMsg = ex.toString();
	    }
	    catch(Error err)
	    {
	    	osErrFound = -1000;
	    	osErrMsg = err.toString();
	    }
	    finally
	    {
	        try
	        {
	          	if (cstmt != null)
	          		cstmt.close();
	        }
	        catch(Exception e)
	        { 
	        }
	        // Throwing from finally takes the place of the return, so the caller gets either the
	        // XML or a JTSException carrying the code.
	        if(osErrFound != 0)
	            throw new JTSException(osErrFound, osErrMsg);
	    }
	    return out.toString();
	}
}
