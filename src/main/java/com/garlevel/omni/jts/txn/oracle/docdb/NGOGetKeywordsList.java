/*
 * Pages through the keyword dictionary with the stored procedure PRTGetAllKeyWordFromDict and
 * writes each keyword as XML, with its aliases nested inside it. execute binds the filters and a
 * batch size, then reads the status from out parameter 8, the keyword rows from cursor 11 and the
 * alias rows from cursor 12. Keywords are written first, and infoMap records where each
 * KeywordProperty element closes. Aliases are then collected per keyword index and inserted back
 * into OutBuf at those positions, so every position must be recorded before the first insertion.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class NGOGetKeywordsList extends NGOServerInterface 
{
	public String execute(Connection dbConnection, XMLParser InputXml, XMLGenerator OutputXml) throws JTSException
	{
		ResultSet KeywordCursor = null;
		ResultSet KeywordAliasCursor = null;
		int iStatus = 0;
		int iPosition = 0;
		int iCount = 0;
		StringBuffer OutBuf = null;
		CallableStatement _KeywordsQuery = null;
		int iErrCode = 0;
		int iNoOfRecords = 0;
		int iKeywordIndex=0;
		int iLocalKeywordIndex=0;

		HashMap infoMap=new HashMap();
		int iUserDBId=0;
		StringBuffer aliasList=new StringBuffer(50);
		String sErrMsg = null;

		
		try 
		{
		_KeywordsQuery = dbConnection.prepareCall("{call PRTGetAllKeyWordFromDict(?,?,?,?,?,?,?,?,?,?,?,?)}");

		iUserDBId = Integer.parseInt(InputXml.getValueOf("UserDBId"));

		_KeywordsQuery.setInt(1, iUserDBId);
		_KeywordsQuery.setString(2,DatabaseTransactionServer.hostName);
		String sGroupIndex = InputXml.getValueOf("GroupIndex");
		// An empty GroupIndex sends 0 and an empty StartPos sends 1; non-numeric text in either
		// one ends in code -1012.
		if(sGroupIndex.equals(""))
			_KeywordsQuery.setInt(3, 0);
		else
			_KeywordsQuery.setInt(3, Integer.parseInt(sGroupIndex.trim()));

		String sStartPos=InputXml.getValueOf("StartPos");
		if(sStartPos.equals(""))
			_KeywordsQuery.setInt(4, 1);
		else
			_KeywordsQuery.setInt(4, Integer.parseInt(sStartPos));

		String sQueryOnName=InputXml.getValueOf("QueryOnName");
		if (sQueryOnName.equals(""))
			_KeywordsQuery.setNull(5,java.sql.Types.CHAR);
		else
			_KeywordsQuery.setString(5,InputXml.convertToSQLString(sQueryOnName).replace('*','%'));

		String sAuthorizationFlag=InputXml.getValueOf("AuthorizationFlag");
		if (sAuthorizationFlag.equals(""))
			_KeywordsQuery.setNull(6,java.sql.Types.CHAR);
		else
			_KeywordsQuery.setString(6,sAuthorizationFlag);

		String sNoOfRecordsToFetch=InputXml.getValueOf("NoOfRecordsToFetch");
		// The batch size is the smaller of the server-wide batchSize and NoOfRecordsToFetch, so
		// with batchSize 100 and a request for 20, 20 is bound as parameter 7 and also limits the
		// loop below; a request for 0 fetches no keywords.
		int iBatchSize = DatabaseTransactionServer.batchSize;
		if(!sNoOfRecordsToFetch.equals("")) {
			int iNoRecords = Integer.parseInt(sNoOfRecordsToFetch);
			if(iNoRecords < iBatchSize)
				iBatchSize = iNoRecords;
		}
		_KeywordsQuery.setInt(7, iBatchSize);
		_KeywordsQuery.registerOutParameter(8,java.sql.Types.INTEGER);
		_KeywordsQuery.registerOutParameter(9,java.sql.Types.INTEGER);
		_KeywordsQuery.registerOutParameter(10,java.sql.Types.INTEGER);
		_KeywordsQuery.registerOutParameter(11,oracle.jdbc.OracleTypes.CURSOR);
		_KeywordsQuery.registerOutParameter(12,oracle.jdbc.OracleTypes.CURSOR);

		_KeywordsQuery.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(InputXml.getValueOf("CabinetName")));
		_KeywordsQuery.execute();

		iCount = 0;
		String sTemp = null;
		iStatus = _KeywordsQuery.getInt(8);

		OutBuf = new StringBuffer(500);
		OutBuf.append(OutputXml.createOutputFile("NGOGetKeywordsList"));
		OutBuf.append(OutputXml.writeValueOf("Status", String.valueOf(iStatus)));

		if(iStatus < 0)
		{
			// Status -50112 is reported as an empty page with both counts set to 0 and no Error
			// element; every other negative status gets the Error text.
			if(iStatus == -50112) 
			{
				OutBuf.append(OutputXml.writeValueOf("NoOfRecordsFetched", "0"));
				OutBuf.append(OutputXml.writeValueOf("TotalNoOfRecords", "0"));
			} 
			else 
			{
				OutBuf.append(OutputXml.writeValueOf("Error",JTSDBError.getMessage(iStatus,dbConnection,iUserDBId)));
			}
		}
		else
		{
			KeywordCursor = (ResultSet)_KeywordsQuery.getObject(11);
			// iBatchSize is tested before next(), so the loop does not consume a row beyond the
			// batch.
			while(iBatchSize>iCount && KeywordCursor.next())
			{
				iCount++;
				OutBuf.append("<KeywordProperty>\n");
				iKeywordIndex=KeywordCursor.getInt(1);
				OutBuf.append(OutputXml.writeValueOf("KeywordIndex", String.valueOf(iKeywordIndex)));
				OutBuf.append(OutputXml.writeValueOf("GroupIndex", String.valueOf(KeywordCursor.getInt(2))));

				sTemp = KeywordCursor.getString(3);
				OutBuf.append(OutputXml.writeValueOf("Keyword", KeywordCursor.wasNull()?null:sTemp.trim()));

				sTemp = KeywordCursor.getString(4);
				OutBuf.append(OutputXml.writeValueOf("AuthorizationFlag",KeywordCursor.wasNull()?null:sTemp.trim()));
				// Remember where this keyword's aliases are to be inserted
				infoMap.put(new Integer(iKeywordIndex), new Integer(OutBuf.length()));
				// The position is recorded before this closing tag is appended, which is what
				// places the inserted Aliases inside KeywordProperty.
				OutBuf.append("</KeywordProperty>\n");
			}
			// One extra next() checks for further rows, so TotalNoOfRecords is at most one more
			// than NoOfRecordsFetched: with a batch of 10 and 25 matching rows, fetched is 10 and
			// the total is 11.
			iNoOfRecords = (KeywordCursor.next() ? (iCount+1) : iCount);

			KeywordCursor.close();
			KeywordCursor = null;

			OutBuf.append(OutputXml.writeValueOf("NoOfRecordsFetched", String.valueOf(iCount)));
			OutBuf.append(OutputXml.writeValueOf("TotalNoOfRecords", String.valueOf(iNoOfRecords)));

			KeywordAliasCursor=(ResultSet)_KeywordsQuery.getObject(12);
			aliasList.append("<Aliases>");
			int iGroupIndex=0;
			int iKeywordGroupIndex=0;
			int aliasInsertPos=0;
			String sKeywordAlias=null;
			// Alias rows are grouped by column 1, the keyword index, with 0 in iKeywordGroupIndex
			// meaning no group has started; a group is flushed when the index changes and once
			// more after the loop.
			while(KeywordAliasCursor.next())
			{
				iGroupIndex=KeywordAliasCursor.getInt(1);
				sKeywordAlias=KeywordAliasCursor.getString(3);
				if(iKeywordGroupIndex==0)
					iKeywordGroupIndex=iGroupIndex;
				else if(iGroupIndex!=iKeywordGroupIndex)
				{
					// Earlier insertions shift later positions, so offset by what was inserted so far
					aliasList.append("</Aliases>");
					// The aliases of a keyword missing from infoMap (not on this page) are left out.
					if(infoMap.containsKey(new Integer(iKeywordGroupIndex)))
					{
						// Example: with keywords closing at 120 and 300, inserting a 40-character
						// list at 120 moves the second spot to 340, and aliasInsertPos supplies
						// that 40; this works only when the alias groups arrive in the same order
						// as the keywords.
						OutBuf.insert(((Integer)infoMap.get(new Integer(iKeywordGroupIndex))) +aliasInsertPos,aliasList.toString());
						aliasInsertPos+=aliasList.length();
					}
					iKeywordGroupIndex=iGroupIndex;
					aliasList=new StringBuffer("<Aliases>");
				}
				// A NULL alias adds nothing, so a keyword whose alias rows are all NULL still gets
				// an empty Aliases element.
				if(sKeywordAlias!=null)
				{

					aliasList.append("<Alias>");

					aliasList.append(sKeywordAlias.trim());

					aliasList.append("</Alias>");
				}
			}

			KeywordAliasCursor.close();
			KeywordAliasCursor = null;
			// The loop flushes only when the index changes, so the last group is flushed here;
			// with no alias rows iKeywordGroupIndex stays 0 and nothing is inserted.
			if (iKeywordGroupIndex!=0 && infoMap.containsKey(new Integer(iKeywordGroupIndex)))
			{
				aliasList.append("</Aliases>");


				OutBuf.insert(((Integer)infoMap.get(new Integer(iKeywordGroupIndex))) +aliasInsertPos,aliasList.toString());
			}
		}
		OutBuf.append(OutputXml.closeOutputFile("NGOGetKeywordsList"));

	}
	catch(SQLException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		iErrCode = -1003;
		// Every SQLException here is reported with the driver's message; vendor code 0 is not
		// routed through JTSSQLError.
		sErrMsg = e.getMessage();
	}
	catch(NumberFormatException e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		iErrCode = -1012;
	}
	catch(NullPointerException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		iErrCode = -1001;
	}
	catch(Exception e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		iErrCode = -1000;
		sErrMsg = e.toString();
	}
	catch(Error e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		iErrCode = -1000;
		sErrMsg = e.toString();
	}
	finally {
		try {
			if (_KeywordsQuery != null) {
				_KeywordsQuery.close();
				_KeywordsQuery = null;
			}
		} catch (Exception ex) {
		}
		// The exception is thrown after the statement is closed, so the return below is reached
		// only on success.
		if (iErrCode != 0)
			throw (new JTSException(iErrCode, sErrMsg));
	}

	return OutBuf.toString();

}
}
