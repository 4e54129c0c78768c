/*
 * Deletes references by calling one database function with eight arguments from the request XML:
 * user id, host name, date-time, object type, a delete-all flag, an index count, a folder index
 * and a '#'-terminated index list. The reply's first Char255-separated token is the status. A
 * non-negative status commits, and a negative one rolls back and adds an Error element. Exceptions
 * become fixed codes. The finally block always rolls back and closes the statement, and a failure
 * there also becomes -1000 before the JTSException is thrown.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteReferences extends NGOServerInterface 
{

	public String execute(Connection con, XMLParser ipXMLParser, XMLGenerator opXMLGenerator) throws JTSException
	{
		PreparedStatement 	pst					=	null;
		StringTokenizer		st					=	null;
		String				documentIndexes		=	null;
		StringBuffer		paraStringBuffer	=	null;
		int					_userDbId			=	0;
		String				_currentDateTime	=	null;
		char				_objectType			=	' ';
		char				_deleteAll			=	' ';
		int					_noOfObjectIndex	=	0;
		int					_folderIndex		=	0;
		int					_errCode			=	0;
		String 				_errDescription		=	null;		
		String 				_outXml				=	"";
		int					_status				=	-1;
		ResultSet			_rs					=	null;
		String			 	_strRet				=	null;
		try
		{			
			con.setAutoCommit(false);
			pst	=	con.prepareStatement("Select PRTDeleteReferenceList(?,?,?,?,?,?,?,?)");
			_userDbId					=				Integer.parseInt(ipXMLParser.getValueOf("UserDBId"));
			pst.setInt(1,_userDbId);
			pst.setString(2,DatabaseTransactionServer.hostName);
			_currentDateTime			=				ipXMLParser.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime is sent as a NULL CHAR.
			if(_currentDateTime.equals(""))
				pst.setNull(3,Types.CHAR);
			else
				pst.setString(3,_currentDateTime);
		
			// Only the first character of ObjectType is sent. The check against 0 sends NULL for a
			// NUL character, and an empty value makes charAt throw an exception that ends in the
			// -1000 branch.
			_objectType					=				ipXMLParser.getValueOf("ObjectType").charAt(0);
			if((int)_objectType!=0)
				pst.setString(4,String.valueOf(_objectType));
			else
				pst.setNull(4,Types.CHAR);
			// An empty DeleteAll defaults to 'N'; otherwise its first character is used, so "Yes"
			// sends 'Y'.
			_deleteAll					=				ipXMLParser.getValueOf("DeleteAll").equals("")?'N':ipXMLParser.getValueOf("DeleteAll").charAt(0);
			pst.setString(5,String.valueOf(_deleteAll));
			_noOfObjectIndex			=				ipXMLParser.getNoOfFields("ObjectIndex");
			if(_noOfObjectIndex>0)
			{
				paraStringBuffer = new StringBuffer();
				// Each index is followed by '#', so indexes 5 and 7 give "5#7#".
				paraStringBuffer.append(ipXMLParser.getFirstValueOf("ObjectIndex"));
				paraStringBuffer.append("#");
				for(int i = 1;i<_noOfObjectIndex;i++)
				{
					paraStringBuffer.append(ipXMLParser.getNextValueOf("ObjectIndex"));
					paraStringBuffer.append("#");
				}
				documentIndexes	=	paraStringBuffer.toString();
			}
			else
				documentIndexes = "";
			st					=	new StringTokenizer(documentIndexes,"#");

			// the non-empty indexes are added on top of the field count
			while(st.hasMoreTokens())
			{
				_noOfObjectIndex++;
				st.nextToken();
			}
			if(_noOfObjectIndex>0)
				pst.setInt(6,_noOfObjectIndex);
			else
				pst.setNull(6,Types.INTEGER);
			// An empty value or a value of 0 or less sends NULL.
			if(ipXMLParser.getValueOf("FolderIndex").equals(""))
				pst.setNull(7,Types.INTEGER);
			else
			{
				// A non-numeric FolderIndex raises NumberFormatException, mapped to -1012.
				_folderIndex		=	Integer.parseInt(ipXMLParser.getValueOf("FolderIndex"));
				if(_folderIndex>0)
					pst.setInt(7,_folderIndex);
				else
					pst.setNull(7,Types.INTEGER);
			}
			// With no ObjectIndex fields the list is "", and the eighth argument goes as a NULL
			// LONGVARCHAR.
			if(documentIndexes.equals(""))
				pst.setNull(8,Types.LONGVARCHAR);
			else
				pst.setString(8,documentIndexes);
			pst.execute();
			_rs		=	null;
			_strRet	=	new String();
			// Status starts at -1, so no row or an empty reply writes no Status element and leads
			// to a rollback.
			_status	=	-1;
		    String strFunctionName = new String("NGODeleteReferences");
			_outXml	=	(new StringBuffer()).append(opXMLGenerator.createOutputFile(strFunctionName)).toString();
			_rs	=	pst.getResultSet();
			if(_rs!=null && _rs.next())
			{
				_strRet=_rs.getString(1);
				if(!_strRet.equals(""))
				{
					st	=	new StringTokenizer(_strRet,JTSConstant.Char255);
					_status	=	Integer.parseInt(st.nextToken().trim());
					_outXml	+=	(opXMLGenerator.writeValueOf("Status",String.valueOf(_status)));
					if(_status<0)_outXml+=(opXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(_status)));
				}
			}
			_outXml += opXMLGenerator.closeOutputFile(strFunctionName);
			if(_status>=0) con.commit();
			else con.rollback();
		}		
		catch(java.sql.SQLException sqe)
		{ 	
			// In this method the description is always the driver's message, whatever the vendor
			// code.
			DatabaseTransactionServer.errorlog.debug("",sqe); 
			_errCode			=	-1003;
			_errDescription	=	sqe.getMessage(); 
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe); 
			_errCode	=	-1012;
		}
		catch(NullPointerException npe)
		{  
			DatabaseTransactionServer.errorlog.debug("",npe);
			_errCode	=	-1001;
		}
		catch(Exception e){ 
			DatabaseTransactionServer.errorlog.debug("",e); 
			_errCode			=	-1000;	
			_errDescription		=	e.toString();
		}
		catch(Error err){ 
			DatabaseTransactionServer.errorlog.debug("",err); 
			_errCode			=	-1000;	
			_errDescription		=	err.toString();
		}
		finally
		{
			try
			{
				// The rollback runs on every path; after a commit nothing is pending.
				con.rollback();				
				if(pst!=null) pst.close();				
			}
			catch(Exception e){
				DatabaseTransactionServer.errorlog.debug("",e); 
				_errCode			=	-1000;	
				_errDescription		=	e.toString();
			}
			if(_errCode!=0) 
				throw new JTSException(_errCode,_errDescription);
		}
		// _outXml is returned only when no error code was set.
		return  _outXml ;
	}
}
