/*
 * Calls the database function PRTGetRoutesInfo for one user and turns the cursor it returns into
 * an XML response string. execute binds the numeric UserDBId, the server host name and an optional
 * Char255-delimited list of upper-cased route names, then fetches all rows of the cursor whose
 * name the function returns. Only the first fetched row is read: its Char255-delimited first
 * column carries the status, and the next columns carry record counts and a route info text
 * stream. A non-negative status commits the transaction. Any other status rolls it back, and any
 * exception is rolled back and rethrown as a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

//This class is a child class of the "NGOServerInterface" class which is a part
//of the "com.garlevel.omni.jts.txn" package. By extending this class we need to
//override the execute() method

public class NGOGetRouteInfo extends NGOServerInterface {

    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {

        StringBuffer outputXML = null;
        PreparedStatement prestmt = null;
        Statement st1 = null;
        ResultSet resultSet = null;
        Reader routeInfo = null;
        String temp = null;
        int userDBId = 0, jtsException = 0;
        String errorMessage = new String(),str=null;
        char[] chunk = new char[512];

//	try block start

        try {



            // Auto-commit is off so the call, the cursor fetch and the final commit or rollback
            // form one transaction; in PostgreSQL a cursor returned by a function can only be
            // fetched inside the transaction that opened it.
            con.setAutoCommit(false);
            prestmt = con.prepareStatement("Select PRTGetRoutesInfo(?,?,?)");
            // A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
            // is reported as code -1012.
            userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            prestmt.setInt(1, userDBId);
            prestmt.setString(2, DatabaseTransactionServer.hostName);
            int numOfRecords = parser.getNoOfFields("RouteName");

            if (numOfRecords > 0) {
                outputXML = new StringBuffer(500);
                // For RouteName values " a" and "b " the third argument becomes "( " + C + "A" + C
                // + ", " + C + "B" + C + " )", where C is JTSConstant.Char255.
                outputXML.append("( "+ JTSConstant.Char255 +parser.getFirstValueOf("RouteName").trim().toUpperCase());
                // getFirstValueOf must run first; each getNextValueOf call then steps through the
                // remaining numOfRecords - 1 values in order.
                for (int index = 1; index < numOfRecords; index++) {
                    outputXML.append(JTSConstant.Char255 + ", "+ JTSConstant.Char255 +  parser.getNextValueOf("RouteName").trim().toUpperCase() );
                }
                outputXML.append(JTSConstant.Char255 +" )");
                prestmt.setString(3, outputXML.toString());
                outputXML = null;
            } else {
                prestmt.setNull(3, Types.CHAR);
            }

            prestmt.execute();

            StringTokenizer tokenizer = null;
            // status returned by the database procedure
            int status = -1;
            resultSet = prestmt.getResultSet();

            outputXML = new StringBuffer();
            outputXML.append(gen.createOutputFile("NGOGetRoutesInfo"));

            if (resultSet != null && resultSet.next()) {
                st1 = con.createStatement();
                // Column 1 of the function's row names the cursor; wrapping it in double quotes
                // makes the fetch use it as a quoted identifier, so its case is kept.
                String cursorName = resultSet.getString(1);
                resultSet.close();
                resultSet = st1.executeQuery("Fetch All In \"" + cursorName + "\"");

                if (resultSet != null) {
                    if (resultSet.next()) {
                        str = resultSet.getString(1);
                        // An empty first column leaves status at -1, so the response holds only
                        // the opening and closing tags and the transaction is rolled back; a null
                        // column throws NullPointerException, reported as -1001.
                        if (!str.equals("")) {
                            // Column 1 is the status, columns 2 and 3 the records fetched and total
                            // records, column 4 the route info, as NGOGetRoutesInfo reads them.
                            tokenizer = new StringTokenizer(str,JTSConstant.Char255);
                            status = Integer.parseInt(tokenizer.nextToken().trim());

                            outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));

                            if ((status < 0)) {
                                outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
                            } else {
                                outputXML.append(gen.writeValueOf("NoOfRecordsFetched", resultSet.getString(2).trim()));
                                outputXML.append(gen.writeValueOf("TotalNoOfRecords", resultSet.getString(3).trim()));
                                outputXML.append("<Routes>\n");

                                // getCharacterStream returns null for an SQL NULL column, which is
                                // why wasNull is checked before reading and routeInfo is
                                // null-checked before closing; RouteInfo is then written empty.
                                routeInfo = resultSet.getCharacterStream(4);
                                temp = new String();
                                StringBuffer strbuff = new StringBuffer();

                                outputXML.append("<RouteInfo>\n");
                                if (!resultSet.wasNull()) {
                                    int charsRead;
                                    // The text is copied 512 characters at a time, and only
                                    // charsRead characters of each chunk are appended, so a short
                                    // last read adds no leftover data.
                                    while ((charsRead = routeInfo.read(chunk = new char[512])) != -1) {
                                        strbuff.append(chunk, 0, charsRead);
                                        chunk = null;
                                    }
                                }

                                if (routeInfo != null) {
                                    routeInfo.close();
                                }

                                // trim() strips leading and trailing whitespace from the route
                                // info.
                                outputXML.append(gen.writeValueOf("RouteInfo", strbuff.toString().trim()));
                                outputXML.append("</RouteInfo>\n");

                                outputXML.append("</Routes>\n");
                            }
                        }

                    } else {
                        con.rollback();
                    }

                } else {
                    con.rollback();
                }

            } else {
                // With no result row, status stays -1, so the rollback after the closing tag runs
                // a second time. That is harmless.
                con.rollback();
            }
            outputXML.append(gen.closeOutputFile("NGOGetRoutesInfo"));

            // Only a non-negative status read from the cursor commits; an empty cursor, a missing
            // row or a negative status rolls back.
            if (status >= 0) {
                con.commit();
            } else {
                con.rollback();
            }
        }
        //catch block start
        catch (SQLException sqlex) {
            DatabaseTransactionServer.errorlog.debug("", sqlex);
            // The specific catches come before Exception so each keeps its own code; SQLException
            // keeps the driver's message, while the -1012 and -1001 cases throw with an empty
            // message.
            jtsException			 = -1003;
            errorMessage=sqlex.getMessage();
        }
        catch (NumberFormatException nfe) { //null pointer or number format exception
        DatabaseTransactionServer.errorlog.debug("", nfe);
        jtsException = -1012;
        }

        catch (NullPointerException nptxn) { //null pointer or number format exception
            DatabaseTransactionServer.errorlog.debug("", nptxn);
            jtsException = -1001;
        } catch (Exception ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            jtsException = -1000;
            errorMessage = ex.toString();
        } catch (Error err) {
            DatabaseTransactionServer.errorlog.debug("", err);
            jtsException = -1000;
            errorMessage = err.toString();
        } finally {
            try {
                // The rollback runs only after a recorded failure, but the statements are closed
                // on every path; under JDBC rules, closing st1 also closes the fetched result set.
                if (jtsException != 0) {
                    con.rollback();
                }
                if (st1 != null) {
                    st1.close();
                }
                if (prestmt != null) {
                    prestmt.close();
                }
            } catch (Exception exp) {
                DatabaseTransactionServer.errorlog.debug("", exp);
                // A failure during cleanup replaces any earlier code with -1000 and the cleanup
                // exception's text.
                jtsException = -1000;
                errorMessage = exp.toString();
            }

            // The throw comes before the return. So outputXML is read only on success, and the
            // output buffer has always been created by then.
            if (jtsException != 0) {
                throw new JTSException(jtsException, errorMessage);
            }
            return outputXML.toString();
        }
 //finally block end
    } //execute end


} // class end
