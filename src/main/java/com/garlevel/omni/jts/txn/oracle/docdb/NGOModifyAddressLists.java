package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The class <code>NGOModifyAddressLists</code>
 */

public class NGOModifyAddressLists extends NGOServerInterface
{
	/**
	 * Function to modify an existing address book which contains the group or user names
	 * represented by a valid XML. This function calls the  stored procedure PRTModifyAddressLists.<br><br>
	 * User Input XML<br>
	 * <AddressListMembers> ..<br>
	 * 		<ListIndex>   ..</ListIndex><br>
	 * 		<ListName>    ..</ListName><br>
	 * 		<AddressLists><br>
	 *				<User> ..<br>
	 *			    <ObjectIndex> ..</ObjectIndex><br>
	 *			    <ObjectName>  ..</ObjectName><br> 
	 *			    <ObjectType>  ..</ObjectType><br>
	 *						</User><br>
	 *			</AddressLists><br>
	 * </AddressListMembers><br>
	 * <br>
	 * Repeat the above tag till all the AddressListMembers to be Modify is specified<br><br>
	 * <br>User Input XML Description:<br>
	 *     	ListIndex 					: AddressList index<br>
	 *     	ListName   					: Name of the AddressBookList<br>
	 *     	AddressLists   				: users of the AddressList<br> 
	 *				<br>
	 * @param connObj A reference to the <code>java.sql.Connection</code>
	 * object representing the connection between the <code>DatabaseTransactionServer</code> and
	 * the database for the logged in user.
	 * @param inputParser A reference to the <code>XMLParser</code>
	 * object represents the XML contains the tag-value pairs specified
	 * in the required format.
	 * @param xmlGen A reference to the <code>XMLGenerator</code>
	 * object represents the XML generated as an output .
	 * @return the String returned as output containing XML that includes
 	 * the status of the operation, either indicating success, or indicating failure
	 * and the associated error information.
	 * @throws JTSException if the operation fails
	 */

	public String execute(Connection connObj,XMLParser inputParser,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer	    outputXML =null;
		CallableStatement	callableStatement = null;
		int			mainCode = 0;
		String 		subCode = null;

		try
		{
			int 		userDbId = Integer.parseInt(inputParser.getValueOf("UserDBId"));
			// Each AddressListMembers group becomes one list record in the string sent to the
			// procedure.
			int 		ListCount = inputParser.getNoOfFields("AddressListMembers");
			callableStatement = connObj.prepareCall("{call "+"PRTModifyAddressLists(?,?,?,?)}");
			callableStatement.setInt(1,userDbId);
			callableStatement.setString(2,DatabaseTransactionServer.hostName);
			StringBuffer m_AddressList			= new StringBuffer();
			int UserCount			= 0;
			// endIndex carries over between lists, so each search for AddressListMembers starts
			// after the previous list's end tag.
			int startIndex			= 0;
			int endIndex		    = 0;

			for(int i=0;i<ListCount;i++)
			{			
				startIndex = inputParser.getStartIndex("AddressListMembers", endIndex, 0);
				endIndex = inputParser.getEndIndex("AddressListMembers", startIndex,0);
				// A list record starts with ListIndex, then Char255, then ListName, then Char248
				// before its members.
				m_AddressList.append(inputParser.getValueOf("ListIndex", startIndex, endIndex)) ;				
				m_AddressList.append(JTSConstant.Char255) ;
				m_AddressList.append(inputParser.getValueOf("ListName", startIndex, endIndex)) ;
				m_AddressList.append(JTSConstant.Char248) ;

				// The User search is bounded by endIndex so users of the next list are not read,
				// and it starts again after each User found.
				int prevEndIndex			= startIndex;
				UserCount		= inputParser.getNoOfFields("User",startIndex,endIndex);
				for(int j=0;j<UserCount;j++)
				{
					int jstartInd	= inputParser.getStartIndex("User",prevEndIndex,endIndex);
					int jendInd		=inputParser.getEndIndex("User",jstartInd,endIndex);
					// Member fields go in the order ObjectType, ObjectIndex, ObjectName, separated
					// by Char255 and ended by Char252. This differs from the tag order in the
					// input XML.
					m_AddressList.append(inputParser.getValueOf("ObjectType", jstartInd, jendInd)) ;	
					m_AddressList.append(JTSConstant.Char255) ;
					m_AddressList.append(inputParser.getValueOf("ObjectIndex", jstartInd, jendInd)) ;	
					m_AddressList.append(JTSConstant.Char255) ;
					m_AddressList.append(inputParser.getValueOf("ObjectName", jstartInd, jendInd)) ;
					m_AddressList.append(JTSConstant.Char252) ;
					prevEndIndex= jendInd ;
				}
				// Char246 closes every list, even one with no users. For example, one list with
				// two users gives ListIndex 255 ListName 248 T 255 I 255 N 252 T 255 I 255 N 252
				// 246.
				m_AddressList.append(JTSConstant.Char246) ;
			}
			/*Pass the formed string to the procedure to modify the Address lists*/
			if(m_AddressList.equals(""))
				callableStatement.setNull(3,Types.LONGVARCHAR);
			else
				callableStatement.setCharacterStream(3,new StringReader(m_AddressList.toString()),m_AddressList.length());

			callableStatement.registerOutParameter(4,Types.INTEGER);
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(inputParser.getValueOf("CabinetName")));
			callableStatement.execute();
			outputXML = new StringBuffer(150);
			outputXML.append(xmlGen.createOutputFile("NGOModifyAddressLists"));
			// Add the Output XML Parameter through XMLGenerator
			int mainCode1 = callableStatement.getInt(4);
			// Status is the procedure's out parameter 4. A negative value also adds the matching
			// Error message.
			outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(mainCode1)));
			if(mainCode1 < 0)
				outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(mainCode1,connObj,userDbId))) ;
			outputXML.append(xmlGen.closeOutputFile("NGOModifyAddressLists"));
			callableStatement.close();
			callableStatement = null;
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			if(e.getErrorCode() == 0 && "08S01".equalsIgnoreCase(e.getSQLState()))
			{
				subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+ ")";
			}
			else
			subCode = e.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			// This handler is reached when UserDBId does not parse. It maps to -1012 with no sub
			// code.
			mainCode = -1012;
		}
		catch(NullPointerException npex)
		{
			mainCode = -1001;
		}
		catch (Exception ex)
		{
			mainCode = -1000;
			subCode = ex.toString();
		}
		catch (Error err)
		{
			mainCode = -1000;
			subCode = err.toString();
		}
		finally
		{
			try
			{
				if(callableStatement != null)
					callableStatement.close();
				callableStatement = null;
			}
			catch(Exception e){}
			// Thrown after the statement is closed, so a failure never returns output XML.
			if(mainCode!=0)
				throw new JTSException(mainCode,subCode);
		}
		return outputXML.toString();
	}
}
