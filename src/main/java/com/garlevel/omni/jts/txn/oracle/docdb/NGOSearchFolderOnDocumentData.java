/*
 * Searches folders by calling the PRTSearchFolderOnDocumentData stored procedure and writes each
 * returned folder row, with its data definition indexes, as XML. The method packs repeated
 * DataDefIndex and LookInFolder request fields into delimited strings and maps the numeric OrderBy
 * code to a column name. Empty optional fields are sent as NULL or defaults. After the call it
 * reads the status from out parameter 12. A -50112 status is reported as a successful empty
 * result, any other negative status gets an Error element, and a non-negative status walks the
 * cursor and then writes the fetched and total counts. Failures are logged, the statement is
 * closed, and a JTSException is raised with -1003, -1012, -1001 or -1000.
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
import java.sql.Types;
import java.util.StringTokenizer;

import oracle.jdbc.OracleTypes;

/**
<b>NGOSearchFolderOnDocumentData</b> transaction API is used to search all the folders which have index values matching with the search criteria passed. 
	
<p>
<b>INPUT:</b><br>
<b>DOCUMENTDB:</b>
<pre>
	&lt;NGOSearchFolderOnDocumentData_Input&gt;
			&lt;Option&gt;NGOSearchFolderOnDocumentData&lt;/Option&gt;
			&lt;CabinetName&gt;/CabinetName&gt;
			&lt;UserDBId&gt;UserDBId&lt;/UserDBId&gt;
			&lt;DataDefIndex&gt;DataDefIndex&lt;/DataDefIndex&gt;
			&lt;IncludeExcludeFlag&gt;IncludeExcludeFlag&lt;/IncludeExcludeFlag&gt;
			&lt;LookInFolder&gt;LookInFolder&lt;/LookInFolder&gt;
			&lt;IncludeSubFolder&gt;IncludeSubFolder&lt;/IncludeSubFolder&gt;
			&lt;OrderBy&gt;OrderBy&lt;/OrderBy&gt;
			&lt;SortOrder&gt;SortOrder&lt;/SortOrder&gt;
			&lt;PreviousIndex&gt;PreviousIndex&lt;/PreviousIndex&gt;
			&lt;LastSortField&gt;LastSortField&lt;/LastSortField&gt;
			&lt;NoOfRecordsToFetch&gt;NoOfRecordsToFetch&lt;/NoOfRecordsToFetch&gt;
	&lt;/NGOSearchFolderOnDocumentData_Input&gt;
</pre>
	
	<p>
<b>OUTPUT:</b><br>
<b>DOCUMENTDB:</b>
<pre>
		&lt;NGOSearchFolderOnDocumentData&gt;
			&lt;MainRecord&gt;
			&lt;Status&gt;0&lt;/Status&gt;
			&lt;NoOfRecordsFetched&gt;NO_OF_RECORDS_FETCHED&lt;/NoOfRecordsFetched&gt;
			&lt;TotalNoOfRecords&gt;TOTAL_NO_OF_RECORDS&lt;/TotalNoOfRecords&gt;
			&lt;Error&gt;ERROR_MESSAGE&lt;/Error&gt;
			&lt;/MainRecord&gt;
                <Results>
                    <Result>
                        <Folder>
                        <FolderIndex>FolderIndex</FolderIndex>
                        </Folder>
                    </Result>
                    	............
                </Results>

		&lt;/NGOSearchFolderOnDocumentData&gt;
</pre>
</p>

<p> <b>ERROR CODES:</b><pre>
	-1003		: SQL Exception
	-50112		: Reported as Status 0 with no records
</pre>
</p>
*/
public class NGOSearchFolderOnDocumentData extends NGOServerInterface
{
	/**
	 * This method executes the transaction NGOSearchFolderOnDocumentData.
	 *
	 * @param UserDbConnection	Connection object of the current transaction
	 * @param xmlParserInput	XMLParser object containing the input XML
	 * @param generator 		XMLGenerator used to build the output XML
	 * @exception JTSException whenever any error occurs in the normal processes	 
	 * @return String the output XML
	 */
	public String execute(Connection UserDbConnection, XMLParser xmlParserInput, XMLGenerator generator) throws JTSException
	{
		int errCode = 0;
		String errMsg = null;
		StringBuffer sb = null;
		CallableStatement callableStatement = null;
		int NoOfFields = 0;
		String strValue = null;
		try
		{
			// Parameters 1 to 11 are inputs, 12 to 14 are integer outputs (status, fetched count,
			// total count), and 15 is the result cursor.
			callableStatement = UserDbConnection.prepareCall("{call PRTSearchFolderOnDocumentData(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			// UserDBId is parsed before any binding, so a missing or non-numeric value fails the
			// whole call with -1012; it is also reused to look up error text.
			int UserDBId = Integer.parseInt(xmlParserInput.getValueOf("UserDBId"));
			callableStatement.setInt(1, UserDBId);
			// The server's host name is sent as the second argument.
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			// Every DataDefIndex occurrence is appended with a trailing '#', so the values 10 and
			// 12 become "10#12#"; with no occurrences the parameter is NULL.
			NoOfFields = xmlParserInput.getNoOfFields("DataDefIndex");
			if (NoOfFields > 0)
			{
				StringBuffer sb_DataDefIndex = new StringBuffer(255);
				while (NoOfFields > 0)
				{
					sb_DataDefIndex.append(xmlParserInput.getNextValueOf("DataDefIndex"));
					sb_DataDefIndex.append("#");
					NoOfFields--;
				}
				callableStatement.setString(3, sb_DataDefIndex.toString());
			}
			else
				callableStatement.setNull(3, Types.VARCHAR);
			strValue = xmlParserInput.getValueOf("IncludeExcludeFlag");
			if(strValue.equals(""))
				callableStatement.setNull(4, Types.CHAR);
			else 
				callableStatement.setString(4, strValue);
			// With n LookInFolder fields, the first value comes from getFirstValueOf and the loop
			// adds n-1 more, each followed by a comma. For example, 5 and 8 give "(5,8,-2)", and a
			// single 5 gives "(5,-2)".
			NoOfFields = xmlParserInput.getNoOfFields("LookInFolder");
			if (NoOfFields > 0)
			{
				// Builds "(f1,f2,...,-2)"
				StringBuffer sb_LookInFolder = new StringBuffer(255);
				sb_LookInFolder.append("(");
				sb_LookInFolder.append(xmlParserInput.getFirstValueOf("LookInFolder"));
				sb_LookInFolder.append(",");
				while (NoOfFields > 1)
				{
					sb_LookInFolder.append(xmlParserInput.getNextValueOf("LookInFolder"));
					sb_LookInFolder.append(",");
					NoOfFields--;
				}
				sb_LookInFolder.append("-2");
				sb_LookInFolder.append(")");
				callableStatement.setString(5, sb_LookInFolder.toString());
			}
			else
				callableStatement.setNull(5, Types.VARCHAR);
			strValue = xmlParserInput.getValueOf("IncludeSubFolder");
			if(strValue.equals(""))
				callableStatement.setNull(6, Types.CHAR);
			else 
				callableStatement.setString(6, strValue);
			
			// OrderBy is required: an empty or non-numeric value raises NumberFormatException
			// (-1012), while any number outside 1 to 11 falls back to sorting by FolderIndex.
			int iOrderBy = Integer.parseInt(xmlParserInput.getValueOf("OrderBy").trim());
			switch(iOrderBy)
			{
				case 1	:
						callableStatement.setString(7, "FolderIndex");
						break;
				case 2	:
						callableStatement.setString(7, "Name");
						break;
				case 3	:
						callableStatement.setString(7, "Owner");
						break;
				case 4	:
						callableStatement.setString(7, "CreatedDatetime");
						break;
				case 5	:
						callableStatement.setString(7, "RevisedDateTime");
						break;
				case 6	:
						callableStatement.setString(7, "AccessedDateTime");
						break;
				case 7	:
						callableStatement.setString(7, "DataDefinitionIndex");
						break;
				case 8	:
						callableStatement.setString(7, "FolderType");
						break;
				case 9	:
						callableStatement.setString(7, "FolderLock");
						break;
				case 10	:
						callableStatement.setString(7, "ExpiryDateTime");
						break;
				case 11	:
						callableStatement.setString(7, "FinalisedFlag");
						break;
				default:
						callableStatement.setString(7, "FolderIndex"); 
			}
			strValue = xmlParserInput.getValueOf("SortOrder");
			if(strValue.equals(""))
				callableStatement.setNull(8, Types.CHAR);
			else 
				callableStatement.setString(8, strValue);
			
			// An empty PreviousIndex is sent as 0.
			strValue = xmlParserInput.getValueOf("PreviousIndex");
			if(strValue.equals(""))
				callableStatement.setInt(9, 0);
			else 
				callableStatement.setInt(9, Integer.parseInt(strValue.trim()));
			strValue = xmlParserInput.getValueOf("LastSortField");
			if(strValue.equals(""))
				callableStatement.setNull(10, Types.CHAR);
			else 
				callableStatement.setString(10, strValue);
			// An empty NoOfRecordsToFetch is replaced by the server-wide batch size.
			strValue = xmlParserInput.getValueOf("NoOfRecordsToFetch");
			if(strValue.equals(""))
				callableStatement.setInt(11, DatabaseTransactionServer.batchSize);
			else 
				callableStatement.setInt(11, Integer.parseInt(strValue.trim()));
			callableStatement.registerOutParameter(12, Types.INTEGER);
			callableStatement.registerOutParameter(13, Types.INTEGER);
			callableStatement.registerOutParameter(14, Types.INTEGER);
			callableStatement.registerOutParameter(15, OracleTypes.CURSOR);
			// The query timeout is chosen per cabinet.
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParserInput.getValueOf("CabinetName")));
			callableStatement.execute();
    		sb = new StringBuffer(500);
			sb.append(generator.createOutputFile("NGOSearchFolderOnDocumentData"));
			int iStatus = callableStatement.getInt(12);

			// -50112 is written as Status 0 with both counts 0. Because the status is still
			// negative, the branch below then adds neither an Error element nor a Results block.
			if (iStatus == -50112)
			{
				sb.append(generator.writeValueOf("Status", "0"));
				sb.append(generator.writeValueOf("NoOfRecordsFetched", "0"));
				sb.append(generator.writeValueOf("TotalNoOfRecords", "0"));
			}
			else
				sb.append(generator.writeValueOf("Status", String.valueOf(iStatus)));

    		if (iStatus < 0)
			{
				if(iStatus != -50112)
					sb.append(generator.writeValueOf("Error", JTSDBError.getMessage(iStatus, UserDbConnection,UserDBId)));
			}
            else
			{
				ResultSet rsetTemp = null;
				sb.append("<Results>\n");
				// The cursor is read only on the non-negative path; when no rows are returned, an
				// empty Results element is still written.
				rsetTemp = (ResultSet) callableStatement.getObject(15);
				String tempStr = null;
				// Not every column is read: columns 8, 13, 19, 23, 24, 26 and 30 are skipped, so
				// any change to the procedure's column order must be matched here.
				while (rsetTemp.next())
				{
					String sDataDefIndex = null;
					sb.append("<Result>\n");
					sb.append("<Folder>\n");
					int FolderIndex = rsetTemp.getInt(1);
					sb.append(generator.writeValueOf("FolderIndex", String.valueOf(FolderIndex)));
					int FolderParentIndex = rsetTemp.getInt(2);
					sb.append(generator.writeValueOf("ParentFolderIndex", String.valueOf(FolderParentIndex)));
					tempStr = rsetTemp.getString(3);
					// String columns go through wasNull() before trim() so that SQL NULL is
					// written as a null value instead of throwing.
					sb.append(generator.writeValueOf("FolderName", rsetTemp.wasNull() ? null : tempStr.trim()));
					int FolderOwner = rsetTemp.getInt(4);
					sb.append(generator.writeValueOf("OwnerIndex", String.valueOf(FolderOwner)));
					tempStr = rsetTemp.getString(5);
					sb.append(generator.writeValueOf("CreationDateTime", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(6);
					sb.append(generator.writeValueOf("RevisedDateTime", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(7);
					sb.append(generator.writeValueOf("AccessDateTime", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(9);
					sb.append(generator.writeValueOf("AccessType", rsetTemp.wasNull() ? null : tempStr.trim()));
					int VolumeIndex = rsetTemp.getInt(10);
					sb.append(generator.writeValueOf("ImageVolumeIndex", String.valueOf(VolumeIndex)));
					tempStr = rsetTemp.getString(11);
					// Single-character flags keep only the first character of the column, or '\0'
					// when it is NULL.
					sb.append(generator.writeValueOf("FolderType", String.valueOf(rsetTemp.wasNull() ? '\0' : tempStr.charAt(0))));
					tempStr = rsetTemp.getString(12);
					sb.append(generator.writeValueOf("FolderLock", String.valueOf(rsetTemp.wasNull() ? '\0' : tempStr.charAt(0))));
					tempStr = rsetTemp.getString(14);
					sb.append(generator.writeValueOf("Location", String.valueOf(rsetTemp.wasNull() ? '\0' : tempStr.charAt(0))));
					tempStr = rsetTemp.getString(15);
					sb.append(generator.writeValueOf("DeletedDateTime", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(16);
					sb.append(generator.writeValueOf("VersionFlag", String.valueOf(rsetTemp.wasNull() ? '\0' : tempStr.charAt(0))));
					tempStr = rsetTemp.getString(17);
					sb.append(generator.writeValueOf("ExpiryDateTime", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(18);
					sb.append(generator.writeValueOf("Comment", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(20);
					sb.append(generator.writeValueOf("ACL", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(21);
					sb.append(generator.writeValueOf("FinalizedFlag", String.valueOf(rsetTemp.wasNull() ? '\0' : tempStr.charAt(0))));
					tempStr = rsetTemp.getString(22);
					sb.append(generator.writeValueOf("FinalizedDateTime", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(25);
					sb.append(generator.writeValueOf("LoginUserRights", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(27);
					sb.append(generator.writeValueOf("Owner", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(28);
					sb.append(generator.writeValueOf("LockByUser", rsetTemp.wasNull() ? null : tempStr.trim()));
					tempStr = rsetTemp.getString(29);
					sb.append(generator.writeValueOf("FinalizedBy", rsetTemp.wasNull() ? null : tempStr.trim()));
					sb.append("</Folder>\n");
					sb.append("<DataDefinitions>");
					// Column 31 holds the '#'-separated data definition indexes
					sDataDefIndex = rsetTemp.getString(31);
					// A NULL column gives an empty tokenizer and an empty DataDefinitions element.
					// "10#12#" yields two DataDefIndex elements, because StringTokenizer skips the
					// empty piece after the last '#'.
					StringTokenizer sToken = new StringTokenizer(sDataDefIndex == null ? "" : sDataDefIndex, "#");
					while (sToken.hasMoreTokens()) 
						sb.append(generator.writeValueOf("DataDefIndex", String.valueOf(sToken.nextToken())));
					sb.append("</DataDefinitions>");
					sb.append("</Result>\n");
				}
				rsetTemp.close();
				rsetTemp = null;
				sb.append("</Results>\n");
    			// The counts come from out parameters 13 and 14, read after the cursor has been
    			// consumed and closed, so they follow the Results block in the output.
    			sb.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(callableStatement.getInt(13))));
    			sb.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(callableStatement.getInt(14))));
    		}

			sb.append(generator.closeOutputFile("NGOSearchFolderOnDocumentData"));
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// Every SQL error uses the driver's message directly as the error text.
			errMsg = e.getMessage();
		}
		catch(NumberFormatException E)
		{
			DatabaseTransactionServer.errorlog.debug("", E);
			// No message is set here or for -1001, so the exception carries only the code.
			errCode = -1012;
		}
		catch(NullPointerException Np)
		{
			DatabaseTransactionServer.errorlog.debug("", Np);
			errCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errMsg = e.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errMsg = err.toString();
		}
		finally
		{
		    try
    		{
			    // The statement is closed before the error check, so it is released on both paths,
			    // and close failures are ignored.
			    if (callableStatement != null)
    			{
				    callableStatement.close();
				    callableStatement = null;
			     }
		    } catch (Exception e){}

			// Throwing from finally means the return below runs only on success, the only case
			// where sb has been built.
			if(errCode != 0)
					throw new JTSException(errCode, errMsg);
		}

		return sb.toString();
	}
}
