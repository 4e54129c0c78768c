package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * This class is used by the GetServiceTypeList API. It takes parameters from the
 * input XML String and creates an XML string containing the service types
 * available in the PDBServiceType table.
 */

public class NGOGetServiceTypeList extends NGOServerInterface {

	public String execute(Connection con, XMLParser inputXmlParser,
			XMLGenerator xmlGen) throws JTSException {
		// Declarations
		StringBuffer outputXMLBuff = null;
		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int int_err = 0, errType = 0;
		String errMsg = null;
		String sqlQuery = null, sqlCountQuery = null;
		String orderByDefaultPart = null;
		StringBuffer whereClause = null;
		int orderBy = 0, flag = 0, previousIndex = 0;
		char ch = 0;
		int rectoFetch;
		int userDBId = -1, userIndex = -1;

		whereClause = new StringBuffer("WHERE");

		try {
			// A missing UserDBId fails to parse here and is reported as -1012.
			userDBId = Integer.parseInt(inputXmlParser.getValueOf("UserDBId"));

			pstmt = con.prepareStatement("SELECT PRTCheckUser1(?,?)");

			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);

			pstmt.execute();
			rs = pstmt.getResultSet();
			
			// If the check returns no row, int_err stays 0 and userIndex stays -1, so the group
			// lookup below runs with -1.
			if (rs != null && rs.next()) {
				String strOut;
				strOut = rs.getString(1);
				StringTokenizer stringTokenizer = new StringTokenizer(strOut,	JTSConstant.Char255);
				if (stringTokenizer.hasMoreTokens()) {
					int_err = Integer.parseInt(stringTokenizer.nextToken().trim());
				}
				// A second token is read only on success. A success reply with a single token
				// throws NoSuchElementException, which is reported as -1000.
				if (int_err >= 0) {
					userIndex = Integer.parseInt(stringTokenizer.nextToken().trim());
				}
			}
			
			outputXMLBuff = new StringBuffer(100);
			outputXMLBuff.append(xmlGen.createOutputFile("NGOGetServiceTypeList"));
			if (int_err < 0) {
				outputXMLBuff.append(xmlGen.writeValueOf("Status",String.valueOf(int_err)));
				outputXMLBuff.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(int_err)));
				outputXMLBuff.append(xmlGen.closeOutputFile("NGOGetServiceTypeList"));
			} else {
				
				// The user must be a member of group 2. Otherwise the reply carries -50012 and no
				// list.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2");				
				pstmt.setInt(1, userIndex);

				rs = pstmt.executeQuery();
				if (rs != null) {
					if (!rs.next()) {
						int_err = -50012;
						outputXMLBuff.append(xmlGen.writeValueOf("Status",String.valueOf(int_err)));
						outputXMLBuff.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(int_err)));
						outputXMLBuff.append(xmlGen.closeOutputFile("NGOGetServiceTypeList"));
						// Returning from inside the try still runs the finally block, which closes
						// rs and pstmt.
						return (outputXMLBuff.toString());
					} else {
						rs.close();
						rs = null;
					}
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}

				StringBuffer serviceTypeIdBuffer = new StringBuffer();
				// Collects the requested service type ids (if provided as input)
				// into a comma separated list.
				int noofrecords = 0;
				noofrecords = inputXmlParser.getNoOfFields("ServiceTypeId");
				if (noofrecords > 0) {
					String tempServiceTypeId = inputXmlParser.getFirstValueOf("ServiceTypeId");
					for (int i = 1; i <= noofrecords; i++) {
						// Blank ServiceTypeId entries are skipped. Long.parseLong rejects
						// non-numeric ids (-1012), so only numbers reach the IN list.
						if (!tempServiceTypeId.trim().equals("")) {
							serviceTypeIdBuffer.append(", ");
							serviceTypeIdBuffer.append(Long.parseLong(tempServiceTypeId.trim()));
						}
						tempServiceTypeId = inputXmlParser.getNextValueOf("ServiceTypeId");
					}// end of for

					// Removes the leading ", " separator. For example, ", 5, 7" becomes "5, 7".
					if (serviceTypeIdBuffer.toString().trim().length() >= 2) {
						serviceTypeIdBuffer.delete(0, 2);
					}
				}// end of if
				if (!serviceTypeIdBuffer.toString().trim().equalsIgnoreCase("")) {
					whereClause.append(" ServiceTypeId IN (" + serviceTypeIdBuffer.toString() + ")");
				} else {
					// The always-true condition lets every later clause start with " AND".
					whereClause.append(" (1 = 1)");
				}

				String serviceTypeName = inputXmlParser.getValueOf("ServiceTypeName");

				serviceTypeName = serviceTypeName.trim();

				// Determines the service type name (if provided as input), if
				// provided adds the corresponding equals or like clause to whereclause
				if (!serviceTypeName.equalsIgnoreCase("") && !serviceTypeName.equalsIgnoreCase("*")) {
					serviceTypeName = convertToSQLString(serviceTypeName);
					// Escaped "[%]" and "[_]" are removed before the test. Only wildcards that
					// came from * or ? switch the filter to LIKE.
					if (!((replaceString(serviceTypeName, "[%]", "")).indexOf("%") >= 0 || 
				    		(replaceString(serviceTypeName, "[_]", "")).indexOf("_")>=0))
					{
						whereClause.append(" AND Name = '" + escapeSQLLiteral(serviceTypeName) + "'");
					}
					else
					{
						whereClause.append(" AND Name LIKE '" + escapeSQLLiteral(serviceTypeName) + "'");
					}
				} // end of if
				
				String orderbyStr = inputXmlParser.getValueOf("OrderBy").trim();
				if (orderbyStr.equals("")) {
					orderBy = 2;
				} else {
					orderBy = Integer.parseInt(orderbyStr);
				}

				String sSO = inputXmlParser.getValueOf("SortOrder").trim();

				if (sSO.trim().equals("")) {
					ch = 'A';
				}
				else
				{
					ch = sSO.toUpperCase().charAt(0);
				}

				String strPreviousIndex = inputXmlParser.getValueOf(
						"PreviousIndex").trim();
				if (strPreviousIndex.equals("")) {
					previousIndex = 0;
				} else {
					previousIndex = Integer.parseInt(strPreviousIndex);
				}
				// The bookmark is upper-cased before it is compared with Name.
				String strlastIndex = inputXmlParser.getValueOf("LastSortField").trim().toUpperCase();
				
			
				String recordtoFetch = inputXmlParser.getValueOf("NoOfRecordsToFetch");
				if (recordtoFetch.equals("")) {
					rectoFetch = 0;
				} else {
					// An absent NoOfRecordsToFetch gives 0, so the loop below lists no rows.
					rectoFetch = Integer.parseInt(recordtoFetch);
				}

				// Storing of MaximumHitCountFlag to a character variable.
				String maxcount = inputXmlParser.getValueOf("MaximumHitCountFlag").trim();
				if (maxcount.equals("")) {
					flag = 'N';
				} else {
					flag = maxcount.toUpperCase().charAt(0);
				}

				// The count query is built before the paging conditions are appended.
				// MaximumHitCount therefore counts every match, not only those after the bookmark.
				if (flag == 'Y') {
					sqlCountQuery = "SELECT count(1) FROM PDBServiceType "
							+ whereClause.toString();
				}

				{
					String oprtrs, dscorasc; // Seeing given sort order it Selects
										// the operator to use and the Sort
										// Order to use.
					if (ch == 'A') {
						// Any SortOrder other than one starting with 'A' sorts descending and
						// pages with "<".
						oprtrs = " > ";
						dscorasc = " ASC ";
					} else {
						oprtrs = " < ";
						dscorasc = " DESC ";
					}
					
					// Keyset paging resumes after the last row of the previous page. OrderBy 1
					// pages on ServiceTypeId with PreviousIndex; any other value pages on Name
					// with LastSortField. A PreviousIndex of 0 or less, or an empty LastSortField,
					// starts from the first row.
					switch(orderBy) {
						case 1:
							if(previousIndex > 0){
								whereClause.append(" AND ServiceTypeId" + oprtrs + previousIndex +  "::bigint");
							}
							orderByDefaultPart = " ORDER BY ServiceTypeId" + dscorasc;
							break;
						case 2:
							if (!strlastIndex.equals("")) {
								whereClause.append(" AND Name" + oprtrs + "'" + escapeSQLLiteral(strlastIndex) +  "'");
							} 
							orderByDefaultPart = " ORDER BY Name" + dscorasc;
							break;
						default:
							if (!strlastIndex.equals("")) {
								whereClause.append(" AND Name" + oprtrs + "'" + escapeSQLLiteral(strlastIndex) +  "'");
							} 
							orderByDefaultPart = " ORDER BY Name" + dscorasc;
							break;
					}
				}

					sqlQuery = "SELECT ServiceTypeId, Name, Description, Class, CommonInfo, ClientData FROM PDBServiceType B " + whereClause.toString()+ orderByDefaultPart;
					
					
				int j = 0;
				pstmt = con.prepareStatement(sqlQuery);
				rs = pstmt.executeQuery();
				outputXMLBuff.append(xmlGen.writeValueOf("Status", String .valueOf(int_err)));
				if (rs != null) {
					outputXMLBuff.append("\n<ServiceTypes>");

					// The rs.next() call runs before the cap test, so one extra row is read when
					// the cap is reached. Because of short-circuit evaluation, j is not
					// incremented once rows run out.
					while (rs.next()  &&  rectoFetch >= ++j) {
						outputXMLBuff.append("\n<ServiceTypeInfo>\n");
						int stindx = rs.getInt(1);
						outputXMLBuff.append(xmlGen.writeValueOf("ServiceTypeId", String.valueOf(stindx)));
						
						String stname = rs.getString(2);
						// wasNull refers to the column just read, so each getString must come
						// immediately before its check.
						outputXMLBuff.append(xmlGen.writeValueOf("ServiceTypeName",(rs.wasNull() == true) ? null : stname.trim()));
						
						String stdesc = rs.getString(3);
						outputXMLBuff.append(xmlGen.writeValueOf("ServiceTypeDescription",(rs.wasNull() == true) ? null : stdesc.trim()));
						
						String stclass = rs.getString(4);
						outputXMLBuff.append(xmlGen.writeValueOf("Class",(rs.wasNull() == true) ? null : stclass.trim()));
						
						String stcomminfo= rs.getString(5);
						outputXMLBuff.append(xmlGen.writeValueOf("CommonInfo",(rs.wasNull() == true) ? null : stcomminfo.trim()));
						
						String stcdata = rs.getString(6);
						outputXMLBuff.append(xmlGen.writeValueOf("ClientData",(rs.wasNull() == true) ? null : stcdata.trim()));
						

						outputXMLBuff.append("\n</ServiceTypeInfo>");

					}// closing of while;
					rs.close();
					rs = null;
					outputXMLBuff.append("\n</ServiceTypes>");
					// j exceeds rectoFetch only when the cap stopped the loop. For example, with a
					// cap of 10 and 15 rows, j ends at 11 and 10 is reported as fetched.
					if (j > rectoFetch) {
						outputXMLBuff.append(xmlGen.writeValueOf("NoOfRecordsFetched",String.valueOf(rectoFetch)));
					} else {
						outputXMLBuff.append(xmlGen.writeValueOf("NoOfRecordsFetched",String.valueOf(j)));
					}
					outputXMLBuff.append(xmlGen.writeValueOf("TotalNoOfRecords",String.valueOf(j)));
				}// closing of check for rs
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}

				if (flag == 'Y') {
					pstmt = con.prepareStatement(sqlCountQuery);
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (rs.next())
							outputXMLBuff.append(xmlGen.writeValueOf("MaximumHitCount",String.valueOf(rs.getInt(1))));
						rs.close();
						rs = null;
					}// closing of check for rs
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}

				}// closing of if for flag check.

				outputXMLBuff.append(xmlGen.closeOutputFile("NGOGetServiceTypeList"));
			}// closing of else for int_err
		} // end of try
		catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errType = -1003;

			// An error code of 0 means the driver gave no vendor code, so the message is built
			// from the SQLState instead.
			if (sqle.getErrorCode() == 0) {
				errMsg = new JTSSQLError(sqle.getSQLState()).getMessage()
						+ "(SQL State : " + sqle.getSQLState() + ")";
			} else {
				errMsg = sqle.getMessage();
			}
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errType = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errType = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errType = -1000;
			errMsg = exp.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errType = -1000;
			errMsg = err.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}

			// Throwing here replaces the normal return. errType is set only by the catch blocks.
			if (errType != 0) {
				throw new JTSException(errType, errMsg);
			}
		}// end of finally
		return (outputXMLBuff.toString());
	} // end of execute

	/*
	 * Method used to convert the wildcards provided as parameter to respective
	 * SQL wildcards.
	 * 
	 * @param str String containing the service type name provided as input
	 * 
	 * @return String converted service type name with SQL wildcards
	 */

	private String convertToSQLString(String str) {
		// [, % and _ have a special meaning in SQL, so they are escaped
		// by enclosing them into []
		str = replaceString(str, "[", "[[]");
		// '[' is escaped first so that the brackets added for '%' and '_' are not escaped again.
		str = replaceString(str, "%", "[%]");
		str = replaceString(str, "_", "[_]");

		// Replacing the wildcard * to % and wildcard ? to _
		str = replaceString(str, "*", "%");
		str = replaceString(str, "?", "_");

		return str;

	} // end of convertToSQLString

	// Doubles single quotes so the value can be placed inside a SQL string literal.
	private String escapeSQLLiteral(String str) {
		return replaceString(str, "'", "''");
	}

	/*
	 * Method to replace a String specified in tokenStr of method by the string
	 * in replacementStr
	 * 
	 * @param String source in which the replacement is to be done
	 * 
	 * @param String string which is to be replaced
	 * 
	 * @param String string which replaces the old pattern
	 * 
	 * @return String string after replacing the specified pattern occurences.
	 */
	private String replaceString(String source, String tokenStr,
			String replacementStr) {

		int j = 0, i = 0;

		while (j != -1) {

			j = source.indexOf(tokenStr, i);
			if (j >= 0) {
				source = source.substring(0, j) + replacementStr
						+ source.substring(j + tokenStr.length());
				// Scanning resumes after the inserted text. Without this, replacing "[" with "[[]"
				// would find its own output and never end.
				i = j + replacementStr.length();
			} // end of if

		} // end of while j!=-1
		return source;
	}// end of replaceString

}// end of class
