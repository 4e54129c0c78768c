/*
 * Creates address lists for a user. It flattens every AddressListMembers block of the request into
 * one delimited string and passes it, with the user id and host name, to a database function. It
 * then reads the cursor that function returns and writes each resulting list index and name as
 * XML. The transaction is committed only when the first row's return code is non-negative, and
 * errors become JTSException codes.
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

public class NGOAddAddressLists extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)throws JTSException
	{
		int errCode = 0;
		String errDescription = null;
		int AddressList_indx = 0;
		int AddressList_Count = 0;
		String tagName = "AddressListMembers";
		String Name = null;
		
		StringBuffer ListOfRecords = null;
		StringBuffer outputXml=null;
		PreparedStatement pstmt=null;
		java.sql.Statement st1=null;
		int Retcode = -1;
		try
		{
			con.setAutoCommit(false);
			int userDbId=Integer.parseInt(parser.getValueOf("UserDBId"));	
			
			AddressList_indx = parser.getNoOfFields(tagName);
			pstmt = con.prepareStatement("select PRTAddAddressLists(?,?,?)");
			pstmt.setInt(1,userDbId);
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			
			int start_index = 0;
			int start_index1 = 0;
			int end_index=0;
			
			// each list: index, name, then its members (type, index, name), separated by marker characters
			ListOfRecords = new StringBuffer(500);
			// Each block is searched for starting at the previous block's end index, so blocks are
			// read in document order. Example: a block with ListIndex 3, ListName Sales and two
			// User members yields 3, Char255, Sales, Char248, then two type/index/name triples
			// each ending in Char252, and finally Char246.
			for(int jj = 0; jj < AddressList_indx; jj++){
				start_index = parser.getStartIndex(tagName,end_index,0);
				end_index=parser.getEndIndex(tagName,start_index,0);
				ListOfRecords.append(parser.getFirstValueOf("ListIndex",start_index));
				ListOfRecords.append(JTSConstant.Char255);
				ListOfRecords.append(parser.getFirstValueOf("ListName",start_index));
				ListOfRecords.append(JTSConstant.Char248);
				AddressList_Count = parser.getNoOfFields("User",start_index,end_index);
				// The first member is written only when the block has a User tag, so a block
				// without one yields no member entry.
				if(AddressList_Count > 0){
				ListOfRecords.append(parser.getFirstValueOf("ObjectType",start_index));
				ListOfRecords.append(JTSConstant.Char255);
				ListOfRecords.append(parser.getFirstValueOf("ObjectIndex",start_index));
				ListOfRecords.append(JTSConstant.Char255);
				ListOfRecords.append(parser.getFirstValueOf("ObjectName",start_index));
				ListOfRecords.append(JTSConstant.Char252);
				}
				// This loop runs the User count minus one times, because the first member was
				// already appended above. For zero or one member it does not run.
				for(start_index1 = 0; start_index1<(AddressList_Count-1);start_index1++){
					ListOfRecords.append(parser.getNextValueOf("ObjectType"));
					ListOfRecords.append(JTSConstant.Char255);
					ListOfRecords.append(parser.getNextValueOf("ObjectIndex"));
					ListOfRecords.append(JTSConstant.Char255);
					ListOfRecords.append(parser.getNextValueOf("ObjectName"));
					ListOfRecords.append(JTSConstant.Char252);
				}
				ListOfRecords.append(JTSConstant.Char246);
			}
			// With no AddressListMembers blocks nothing is appended, so the third argument is sent
			// as SQL NULL.
			if(ListOfRecords.length() == 0){
				pstmt.setNull(3,Types.CHAR);
			}
			else{
				pstmt.setString(3,ListOfRecords.toString());
			}
			pstmt.execute();
			ListOfRecords = null;
			
			Name = null;
			Retcode = -1;
			boolean more = true;
			ResultSet rs = pstmt.getResultSet();
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOAddAddressLists"));
			if(rs != null && rs.next())
			{
				// the procedure returns the name of a cursor holding the results
				Name = rs.getString(1);
				st1 = con.createStatement();
				// The first fetched row carries the return code in column 1. On success, that row
				// and each following one also hold a list index in column 2 and a list name in
				// column 3.
				rs = st1.executeQuery("Fetch All In \"" + Name + "\"");
				if(rs != null && rs.next())
				{
					Retcode = rs.getInt(1);
					if(Retcode < 0){
						outputXml.append(generator.writeValueOf("Status",String.valueOf(Retcode)));
						outputXml.append(generator.writeValueOf("Error",JTSDBError.getMessage(Retcode)));
					}
					if(Retcode >=0 ){
						outputXml.append(generator.writeValueOf("Status","0"));
						outputXml.append("<AddressLists>\n");
						// The loop starts on the row already read by rs.next above and stops when
						// the cursor has no more rows.
						while(more){
							outputXml.append("<AddressList>\n");
							outputXml.append(generator.writeValueOf("ListIndex",String.valueOf(rs.getInt(2))));
							outputXml.append(generator.writeValueOf("ListName",rs.getString(3)));
							outputXml.append("</AddressList>\n");
							more = rs.next();
						}
						outputXml.append("</AddressLists>\n");
					}
				}
			}
			outputXml.append(generator.closeOutputFile("NGOAddAddressLists"));
			pstmt.close();
			pstmt = null;
			
			if(Retcode >= 0)
				con.commit();
			else
				con.rollback();
								
				
		}
		
		catch(SQLException e)
		{	
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1003;
			// A zero vendor error code with SQL state 08S01 gets a descriptive message. Other
			// zero-code states leave errDescription null, and nonzero codes use the driver's
			// message.
			if (e.getErrorCode()==0){
				if (e.getSQLState().equalsIgnoreCase("08S01")){
					JTSSQLError obj=new JTSSQLError(e.getSQLState());
					errDescription = obj.getMessage() + "(SQL State : " + e.getSQLState() +")";
				}
			}
			else{
				errDescription = e.getMessage();
			}
		
		}
		catch(NumberFormatException e)
		{
			errCode = -1012;
		}
		catch (NullPointerException e) 
		{
			errCode = -1001;
		}

		catch (Exception e) 
		{			
			errCode = -1000;
			errDescription=e.toString();
			
		}
		catch (Error e) 
		{
			errCode = -1000;
			errDescription=e.toString();			
		}
		
		finally
		{
			try
			{
				if(st1!=null){
					st1.close();
					st1=null;
				}
				// The cursor statement is closed before the rollback. The rollback runs on every
				// path, and after a commit it has nothing left to undo.
				con.rollback();
				if(pstmt!=null){
					pstmt.close();
					pstmt=null;
				}
			}
			catch(Exception e)
			{
				// failures during cleanup are ignored
			}
			
			if(errCode != 0)
			{
				throw new JTSException(errCode,errDescription);				
			}
			return outputXml.toString();
		}
	}
}
