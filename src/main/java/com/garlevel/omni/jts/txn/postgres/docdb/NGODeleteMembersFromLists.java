/*
 * Builds one delimited string of address lists and their members from the request XML and passes
 * it, with the user id and host name, to a single database function. It then reports that
 * function's status as XML. Each AddressListMembers block is located by start and end offsets, and
 * each search starts where the previous block ended. The reply's first token is the status: a
 * non-negative value commits, and a negative one rolls back and adds an Error element. Failures
 * become fixed error codes, thrown as JTSException from the finally block after the rollback and
 * close there.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteMembersFromLists extends NGOServerInterface  {

	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML = null;
		PreparedStatement	pst	=	null;
		int	status	=	0,	userDBId;
		int	errCode		=	0;
		String errDescription		=	null;		
		try
		{
			ResultSet	rs	=	null;			
			String	listIndex		=		"";
			String	listName		=		"";
			String	objectType		=		"";
			String	objectIndex		=		"";
			String	objectName		=		"";
			int startIndex		=		0;
			int endIndex		=		0;
			int noOfMembers		=		0;
			// A missing or non-numeric UserDBId raises NumberFormatException, which ends in the
			// -1012 branch.
			userDBId			=		Integer.parseInt(parser.getValueOf("UserDBId"));
			int	noOfLists		=		parser.getNoOfFields("AddressListMembers");
			// Auto-commit is off so the function's changes are kept or undone by the status check
			// after the call.
			con.setAutoCommit(false);

			pst	=	con.prepareStatement("select PRTDeleteMembersFromLists(?,?,?)");
			pst.setInt(1,userDBId);	
			pst.setString(2,DatabaseTransactionServer.hostName);
			StringBuffer lstMemDetStrBuf	=	new StringBuffer();
			
			// each list: index and name, then its members, each part closed by its own delimiter
			for(int l=0;l<noOfLists;l++)
			{
				// endIndex starts at 0 and then holds the previous block's end, so each pass finds
				// the next AddressListMembers block instead of the first one again.
				startIndex		=		parser.getStartIndex("AddressListMembers",endIndex,0);
				endIndex		=		parser.getEndIndex("AddressListMembers",startIndex,0);
			
				listIndex		=		parser.getValueOf("ListIndex",startIndex,endIndex);
				lstMemDetStrBuf.append(listIndex);
				lstMemDetStrBuf.append(JTSConstant.Char255);
				
				listName			=		parser.getValueOf("ListName",startIndex,endIndex);
				lstMemDetStrBuf.append(listName);
				lstMemDetStrBuf.append(JTSConstant.Char248);
				
				noOfMembers		=		parser.getNoOfFields("Members",startIndex,endIndex);
				
				// The first member is read from the block start, and the getNextValueOf calls
				// continue from there. That is why the loop runs noOfMembers-1 times: with 3
				// members, one is read here and two in the loop.
				objectType	=	parser.getFirstValueOf("ObjectType",startIndex);
				lstMemDetStrBuf.append(objectType);
				lstMemDetStrBuf.append(JTSConstant.Char255);
				objectIndex	=	parser.getFirstValueOf("ObjectIndex",startIndex);
				lstMemDetStrBuf.append(objectIndex);
				lstMemDetStrBuf.append(JTSConstant.Char255);
				objectName	=	parser.getFirstValueOf("ObjectName",startIndex);
				lstMemDetStrBuf.append(objectName);
				// Layout per list: index Char255 name Char248, then per member type Char255 index
				// Char255 name Char252, and finally Char246 to close the list.
				lstMemDetStrBuf.append(JTSConstant.Char252);
				
				for(int m=0;m<noOfMembers-1;m++)
				{
					objectType	=	parser.getNextValueOf("ObjectType");
					lstMemDetStrBuf.append(objectType);
					lstMemDetStrBuf.append(JTSConstant.Char255);
					objectIndex	=	parser.getNextValueOf("ObjectIndex");
					lstMemDetStrBuf.append(objectIndex);
					lstMemDetStrBuf.append(JTSConstant.Char255);
					objectName	=	parser.getNextValueOf("ObjectName");
					lstMemDetStrBuf.append(objectName);
					lstMemDetStrBuf.append(JTSConstant.Char252);
				}
				lstMemDetStrBuf.append(JTSConstant.Char246);
			}
			// With no lists the buffer stays empty, and the third argument goes as SQL NULL.
			if(lstMemDetStrBuf.length() == 0)
				pst.setNull(3,Types.LONGVARCHAR);
			else
				pst.setString(3,String.valueOf(lstMemDetStrBuf));
			pst.execute();
			
			// Status starts at -1, so no row or an empty reply writes no Status element and leads
			// to a rollback.
			status	=	-1;
			outputXML	=	new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGODeleteMembersFromLists"));									
			rs	=	pst.getResultSet();
			if(rs!=null && rs.next())
			{			
				String retStr = rs.getString(1);
				if(!retStr.equals(""))
				{
					// Only the first Char255-separated token of the reply is read, as the numeric
					// status.
					StringTokenizer st =	new StringTokenizer(retStr,JTSConstant.Char255);
					status	=	Integer.parseInt(st.nextToken().trim());
					outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));
					if(status<0)outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status)));
				}
			}
			outputXML.append(generator.closeOutputFile("NGODeleteMembersFromLists"));
			// pst is set to null so the finally block does not close it a second time.
			pst.close();	pst	=	null;
			if(status>=0)	con.commit();
			else			con.rollback();
		}		
		catch(java.sql.SQLException sqe)
		{
			DatabaseTransactionServer.errorlog.debug("",sqe); 
			errCode			=	-1003;
			// A vendor code of 0 with SQL state 08S01 gets a description from JTSSQLError, other
			// states with code 0 keep a null description, and any other code uses the driver's
			// message.
			if(sqe.getErrorCode()==0)
			{
				if(sqe.getSQLState().equalsIgnoreCase("08S01"))
				{
					JTSSQLError sqlerr = new JTSSQLError(sqe.getSQLState());
					errDescription =  sqlerr.getMessage() + "(SQL State : " + sqe.getSQLState() + ")";
				}
			}
			else
				errDescription  = sqe.getMessage(); 
		}
		catch(NumberFormatException nfe) 
		{
			errCode			=	-1012;
		}
		catch(NullPointerException npe)
		{
			errCode			=	-1001;
			DatabaseTransactionServer.errorlog.debug("",npe); 
		}
		catch(Exception e) 
		{
			errCode			=	-1000;
			errDescription	=	e.toString();
		}
		catch(Error e) 
		{
			errCode			=	-1000;
			errDescription	=	e.toString();
		}
		finally
		{
			try
			{
				// The rollback runs on every path; after a commit nothing is pending. Errors here
				// are ignored so the earlier errCode is the one thrown.
				con.rollback();				
				if(pst!=null) pst.close();				
			}
			catch(Exception e){}
			if(errCode!=0) throw new JTSException(errCode,errDescription);
		}
		// Reached only when errCode is 0, which is the only path where outputXML was built.
		return outputXML.toString();
	}
}
