/*
 * Changes a group's properties by calling the PRTChangeGroupProperty database function inside a
 * manual transaction, and returns the outcome as XML. It first reads the IsMakerCheckerEnabled
 * flag from PDBLicense, then binds nine parameters from the request parser. Empty fields are bound
 * as SQL NULL. The function's text result is split on JTSConstant.Char255 into a status and a
 * cursor name. For a non-negative status the named cursor is fetched: with the flag "N" each row
 * is written as group XML, otherwise the first column is an action id and the request XML is
 * stored against it in PDBMakerCheckerInfo.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOChangeGroupProperty extends NGOServerInterface
{

    public NGOChangeGroupProperty()
    {
    }

    /**
     * Input comes from the fields of parser. Failures become JTSException: -1003 for SQL,
     * -1012 for a bad number, -1001 for a null, and -1000 for anything else.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator gen)
        throws JTSException
    {

        PreparedStatement hstmt_ChangeGroupProperty = null;
        StringBuffer xmlOutputStr = null;
        String strTemp = "";
        int errCode = 0;
        String errMessage = null;
        int actionId = -1;
        ResultSet rst=null;
        try
        {
            con.setAutoCommit(false);
            // Defaults to "N", so if PDBLicense has no row or the lookup fails, group rows are
            // written out rather than an action id.
            String isMakerCheckerEnabled = "N";
            Statement  st = null;
            try
            {
            	
				st = con.createStatement();
				rst=st.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
				if(rst.next())
				{
					// Only the first row counts, and any value other than "N" in any case routes
					// to the action-id branch; a NULL column makes trim throw, which the catch
					// below swallows, leaving "N".
					isMakerCheckerEnabled = rst.getString(1).trim();
					rst.close();
					st.close();
				}
			}
			catch(Exception e)
			{
					// Any failure of the license lookup is ignored here, so the group change still
					// runs with the flag unchanged.
					if(rst != null)
						rst.close();
			}
			// When a row was found, st was already closed above; JDBC defines a second close of a
			// Statement as having no effect.
			if(st != null)
				st.close();
            // Placeholders in order: user DB id, host name, group index, name, expiry, privileges,
            // owner, comment, parent group.
            hstmt_ChangeGroupProperty = con.prepareStatement
                ("Select PRTChangeGroupProperty(?,?,?,?,?,?,?,?,?)");
            // UserDBId and GroupIndex are required; an empty or non-numeric value makes parseInt
            // throw NumberFormatException, reported as -1012.
            hstmt_ChangeGroupProperty.setInt(1,
                Integer.parseInt(parser.getValueOf("UserDBId")));
            hstmt_ChangeGroupProperty.setString(2,
                DatabaseTransactionServer.hostName);
            hstmt_ChangeGroupProperty.setInt(3,
                Integer.parseInt(parser.getValueOf("GroupIndex")));
            strTemp = parser.getValueOf("GroupName");
            if(strTemp.equals(""))
            {
                hstmt_ChangeGroupProperty.setNull(4, Types.CHAR);
            }
            else
            {
                hstmt_ChangeGroupProperty.setString(4, strTemp);
            }
            strTemp = parser.getValueOf("ExpiryDateTime");
            if(strTemp.equals(""))
            {
                hstmt_ChangeGroupProperty.setNull(5, Types.CHAR);
            }
            else
            {
                hstmt_ChangeGroupProperty.setString(5, strTemp);
            }
            strTemp = parser.getValueOf("Privileges");
            if(strTemp.equals(""))
            {
                hstmt_ChangeGroupProperty.setNull(6, Types.CHAR);
            }
            else
            {
                hstmt_ChangeGroupProperty.setString(6, strTemp);
            }
            strTemp = parser.getValueOf("OwnerIndex");
            // Owner index is sent as NULL unless positive; for example "0" or "" gives NULL, while
            // "15" gives 15.
            int ownerId = strTemp.equals("") ? 0 : Integer.parseInt(strTemp);
            if(ownerId > 0)
            {
                hstmt_ChangeGroupProperty.setInt(7, ownerId);
            }
            else
            {
                hstmt_ChangeGroupProperty.setNull(7, Types.INTEGER);
            }

            strTemp = parser.getValueOf("Comment");
            if(strTemp.equals(""))
            {
                hstmt_ChangeGroupProperty.setNull(8, Types.CHAR);
            }
            else
            {
                hstmt_ChangeGroupProperty.setString(8, strTemp);
            }

            strTemp = parser.getValueOf("ParentGroupIndex");

            // Unlike the owner, a parent group of "0" is passed as the integer 0; only an empty
            // value becomes NULL.
            if(strTemp.equals(""))
            {
                hstmt_ChangeGroupProperty.setNull(9, Types.INTEGER);
            }
            else
            {
                hstmt_ChangeGroupProperty.setInt(9,
                    Integer.parseInt(strTemp));
            }

            // Writes the statement's text form to standard output; what that text contains depends
            // on the JDBC driver.
            System.out.println(hstmt_ChangeGroupProperty.toString());
            hstmt_ChangeGroupProperty.execute();

            ResultSet result_ChangeGroupProperty = hstmt_ChangeGroupProperty.
                getResultSet();
            xmlOutputStr = new StringBuffer(500);
            xmlOutputStr.append(gen.createOutputFile(
                "NGOChangeGroupProperty"));
            // Starts at -1 so that a missing row or empty result leaves no Status element and the
            // transaction is rolled back.
            int status = -1;
            if(result_ChangeGroupProperty != null
                && result_ChangeGroupProperty.next())
            {
            	strTemp = result_ChangeGroupProperty.getString(1);
                result_ChangeGroupProperty.close();
                if(!strTemp.equals(""))
                {
                    // The result is the status, then an optional cursor name, separated by
                    // Char255; "0", Char255, "cur1" gives status 0 and cursor "cur1".
                    StringTokenizer stk = new StringTokenizer(strTemp, JTSConstant.Char255);
					// A non-numeric status token throws NumberFormatException, reported as -1012.
					status = Integer.parseInt(stk.nextToken().trim());
                    xmlOutputStr.append(gen.writeValueOf("Status",
                        String.valueOf(status)));
                   String cursorName = "";
                    if(stk.hasMoreTokens())
                    {
                        cursorName = stk.nextToken().trim();
                    }
                    Statement stmt_FetchGroup = con.createStatement();
                    if(status < 0) //Check if the operation failed
                    {
                        xmlOutputStr.append(gen.writeValueOf("Error",
                            JTSDBError.getMessage(status)));
                    }
                    
                    else
                    {
                      // read every row of the cursor returned by the procedure
                      ResultSet rs = stmt_FetchGroup.executeQuery("Fetch All In \""+cursorName+"\"");
                      // The fetch must run before commit because a PostgreSQL cursor ends with its
                      // transaction. The name is double-quoted so it matches exactly. An empty
                      // cursor writes neither Group nor ActionId.
                      if(rs != null && rs.next())
                      {
						if(isMakerCheckerEnabled.equalsIgnoreCase("N")){
                          xmlOutputStr.append("<Group>\n");
                          do
                          {
                            // Columns are read by position 1 to 11, so their order must match what
                            // the function's cursor returns.
                            xmlOutputStr.append(gen.writeValueOf("GroupIndex", rs.getString(1)));
                            xmlOutputStr.append(gen.writeValueOf("MainGroupIndex", rs.getString(2)));

                            // wasNull is checked after each getString so a NULL column is passed
                            // to writeValueOf as null instead of trim throwing.
                            strTemp = rs.getString(3);
                            xmlOutputStr.append(gen.writeValueOf("GroupName", 
                              rs.wasNull() ? null : strTemp.trim()));
                            strTemp = rs.getString(4);
                            xmlOutputStr.append(gen.writeValueOf("CreationDateTime", 
                              rs.wasNull() ? null : strTemp.trim()));
                            strTemp = rs.getString(5);
                            xmlOutputStr.append(gen.writeValueOf("ExpiryDateTime", 
                              rs.wasNull() ? null : strTemp.trim()));
                            strTemp = rs.getString(6);
                            xmlOutputStr.append(gen.writeValueOf
                                    ("Privileges", 
                                      rs.wasNull() ? null : strTemp.trim()));
                            xmlOutputStr.append(gen.writeValueOf("OwnerIndex", rs.getString(7)));
                            strTemp = rs.getString(8);
                            // Only the first character of the group type is kept; a NULL column
                            // becomes the '\0' character written as a one-character string.
                            xmlOutputStr.append(gen.writeValueOf("GroupType", 
                              String.valueOf(rs.wasNull() ? '\0' : strTemp.charAt(0))));
                            strTemp = rs.getString(9);
                            xmlOutputStr.append(gen.writeValueOf("Comment", 
                              rs.wasNull() ? null : strTemp.trim()));
                            strTemp = rs.getString(10);
                            xmlOutputStr.append( gen.writeValueOf("OwnerName", 
                              rs.wasNull() ? null : strTemp.trim()));
                            strTemp = rs.getString(11);
                            xmlOutputStr.append(gen.writeValueOf("ParentGroupIndex", 
                              rs.wasNull() ? null : strTemp.trim()));
                            xmlOutputStr.append("</Group>\n");
                          }
                          while(rs.next());
                          rs.close();
                        }
                        else{
                          // In maker-checker mode only the first cursor row is read, and its first
                          // column is taken as the action id.
                          actionId = -1;
                          actionId = rs.getInt(1);
                          xmlOutputStr.append(gen.writeValueOf("ActionId", String.valueOf(actionId)));
                          rs.close();
                          try
                          {
                            // The variable now refers to this update statement, so it is the one
                            // the finally block closes.
                            hstmt_ChangeGroupProperty = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
                            String operationXML = parser.toString();
                            // Stores the request text from the first "<NGO" onward; if that marker
                            // is absent, indexOf gives -1 and substring throws, which the catch
                            // below handles.
                            hstmt_ChangeGroupProperty.setString(1, operationXML.substring(operationXML.indexOf("<NGO")));
                             hstmt_ChangeGroupProperty.setInt(2, actionId);
                            hstmt_ChangeGroupProperty.executeUpdate();
                            hstmt_ChangeGroupProperty.close();
                          }
                          catch(Exception e)
                          {
                            // A failure to store the operation XML is only logged; status is
                            // unchanged, so the function's work is still committed.
                            DatabaseTransactionServer.errorlog.debug("", e);
                            rs.close();
                            hstmt_ChangeGroupProperty.close();
                          }
                        }
                      }
                    }
                }
            }

            xmlOutputStr.append(gen.closeOutputFile(
                "NGOChangeGroupProperty"));
            // The commit depends only on the database status; a negative or missing status undoes
            // the function's changes.
            if(status >= 0)
            {
                con.commit();
            }
            else
            {
                con.rollback();
            }
        }
        catch(SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1003;
            errMessage = e.getMessage();
        }

        catch(NumberFormatException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1012;
        }

        catch(NullPointerException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1001;
        }

        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMessage = e.toString();
        }

        catch(Error e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMessage = e.toString();
        }

        finally
        {
            try
            {
                // This rollback runs on every path; after a commit nothing is pending, so
                // committed work stays, while on error paths it undoes the function call.
                con.rollback();
                if(hstmt_ChangeGroupProperty != null)
                {
                    hstmt_ChangeGroupProperty.close();
                }
            }

            catch(Exception e)
            {
                DatabaseTransactionServer.errorlog.debug("", e);
                errCode = -1000;
                errMessage = e.toString();
            }

            // Throwing from finally means a failure while closing also turns an otherwise
            // successful call into error -1000.
            if(errCode != 0)
            {
                throw new JTSException(errCode, errMessage);
            }

        }
        // Non-null here, because every path that skips building the buffer sets errCode and throws
        // above.
        return xmlOutputStr.toString();
    }

}
