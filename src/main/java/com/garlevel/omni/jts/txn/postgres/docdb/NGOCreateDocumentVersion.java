/*
 * Creates a new version of a document by calling the database function PRTCreateDocVersion with
 * nine values read from the request XML, then turns its one-string reply into response XML. The
 * reply is split on JTSConstant.Char255, and its first token is a status code. A negative status
 * adds an error message, plus lock details for four codes. A non-negative status may be followed
 * by the name of a table holding the new version's row; that row is copied into a Document element
 * and the table is then dropped. The transaction is committed on a non-negative status and rolled
 * back otherwise, and caught failures are rethrown as JTSException with an internal code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOCreateDocumentVersion extends NGOServerInterface {

  /**
   * Runs the whole request on the caller's connection and returns the response XML, which is
   * opened and closed by srvrXMLGenerator under the transaction name.
   */
  public String execute(Connection con, XMLParser sXMLParser, XMLGenerator srvrXMLGenerator) throws JTSException {
    int jtsErrorCode = 0;
    String jtsError = null;
    int output;
    Statement stmt = null;
    ResultSet rs = null;
    StringBuffer outputXml = null;
    PreparedStatement createDocumentVersion = null;

    try {

      // Auto-commit is switched off so that the function call and the later table drop are settled
      // together by the explicit commit or rollback at the end.
      con.setAutoCommit(false);
      createDocumentVersion = con.prepareStatement("Select PRTCreateDocVersion(?,?,?,?,?,?,?,?,?)");

      // UserDBId, and DocumentIndex below, are required integers; an empty or non-numeric value
      // throws NumberFormatException, which is reported as code -1012.
      createDocumentVersion.setInt(1, Integer.parseInt(sXMLParser.getValueOf("UserDBId")));
      createDocumentVersion.setString(2, DatabaseTransactionServer.hostName);

      // Each optional request value follows one pattern: an empty string binds a typed SQL NULL,
      // otherwise the text is bound.
      String temp = sXMLParser.getValueOf("CurrentDateTime");
      if (temp.equals(""))
        createDocumentVersion.setNull(3, java.sql.Types.CHAR);
      else
        createDocumentVersion.setString(3, temp);

      createDocumentVersion.setInt(4, Integer.parseInt(sXMLParser.getValueOf("DocumentIndex")));

      // VersionNo is bound as a BigDecimal, so a decimal value such as "1.2" is passed exactly
      // rather than through a binary float.
      temp = sXMLParser.getValueOf("VersionNo");
      if (temp.equals(""))
        createDocumentVersion.setNull(5, java.sql.Types.FLOAT);
      else
        createDocumentVersion.setBigDecimal(5, new BigDecimal(temp));

      temp = sXMLParser.getValueOf("VersionComment");
      if (temp.equals(""))
        createDocumentVersion.setNull(6, java.sql.Types.CHAR);
      else
        createDocumentVersion.setString(6, temp);

      // LimitCount must be a plain integer when present; a value such as "5.0" raises
      // NumberFormatException.
      temp = sXMLParser.getValueOf("LimitCount");
      if (temp.equals(""))
        createDocumentVersion.setNull(7, java.sql.Types.INTEGER);
      else
        createDocumentVersion.setInt(7, Integer.parseInt(temp));

      temp = sXMLParser.getValueOf("SupAnnotVersion");
      if (!temp.equals(""))
        createDocumentVersion.setString(8, temp);
      else
        createDocumentVersion.setNull(8, java.sql.Types.CHAR);

      temp = sXMLParser.getValueOf("MajorVersion");
      if (temp.equals(""))
        createDocumentVersion.setNull(9, java.sql.Types.CHAR);
      else
        createDocumentVersion.setString(9, temp);

      createDocumentVersion.execute();

      // Starting at -1 means the transaction is rolled back unless the function reports a
      // non-negative status.
      output = -1;

      rs = createDocumentVersion.getResultSet();
      outputXml = new StringBuffer(500);

      outputXml.append(srvrXMLGenerator.createOutputFile("NGOCreateDocumentVersion"));
      // The function's reply is read from the first column of the first row only.
      if (rs != null && rs.next())
        temp = rs.getString(1);

      if (!temp.equals("")) {
        StringTokenizer outputTokens = new StringTokenizer(temp, JTSConstant.Char255);
        // For a reply of "-50021", separator, "jdoe", separator, "locked", this gives Status
        // -50021, the mapped Error text, LockByUser "jdoe" and LockMessage "locked".
        output = Integer.parseInt(outputTokens.nextToken().trim());
        outputXml.append(srvrXMLGenerator.writeValueOf("Status", String.valueOf(output)));
        if (output < 0) {
          outputXml.append(srvrXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(output)));
          // Only these four codes carry the two extra tokens, which are read in order as lock
          // owner and then lock message.
          if ((output == -50021) || (output == -50026) || (output == -50147) || (output == -50190)) {
            outputXml.append(srvrXMLGenerator.writeValueOf("LockByUser", outputTokens.nextToken()));
            outputXml.append(srvrXMLGenerator.writeValueOf("LockMessage", outputTokens.nextToken()));
          }
        } else if (outputTokens.hasMoreTokens()) {
          // On success, the token after the status, if present, names the table the function
          // filled with the new version's properties.
          stmt = con.createStatement();
          // name of the temporary table holding the new version's properties
          String tableName = outputTokens.nextToken();
          if (!tableName.equals("")) {
            // Only the first row of that table is turned into output.
            rs = stmt.executeQuery("SELECT * FROM " + tableName);
            if (rs != null && rs.next()) {
              outputXml.append("<Document>\n");
              // Columns are read by fixed position in the table's layout, not by name, so the XML
              // order differs from the column order.
              outputXml.append(srvrXMLGenerator.writeValueOf("DocumentIndex", rs.getString(3)));
              outputXml.append(srvrXMLGenerator.writeValueOf("ParentFolderIndex", rs.getString(1)));
              outputXml.append(srvrXMLGenerator.writeValueOf("DocumentVersionNo", rs.getString(4)));

              outputXml.append(srvrXMLGenerator.writeValueOf("NoOfPages", rs.getString(19)));

              // getString is paired with wasNull so that a NULL column writes null instead of
              // calling trim on a null string.
              temp = rs.getString(6);
              outputXml.append(srvrXMLGenerator.writeValueOf("DocumentName", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(8);
              outputXml.append(
                  srvrXMLGenerator.writeValueOf("CreationDateTime", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(9);
              outputXml.append(srvrXMLGenerator.writeValueOf("RevisedDateTime", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(10);
              outputXml.append(srvrXMLGenerator.writeValueOf("AccessDateTime", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(32);
              outputXml.append(srvrXMLGenerator.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(12);
              outputXml.append(srvrXMLGenerator.writeValueOf("VersionFlag", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(13);
              outputXml.append(srvrXMLGenerator.writeValueOf("AccessType", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(14);
              outputXml.append(srvrXMLGenerator.writeValueOf("DocumentType", rs.wasNull() ? null : temp.trim()));

              outputXml.append(srvrXMLGenerator.writeValueOf("CreatedByApp", rs.getString(15)));

              temp = rs.getString(42);
              outputXml.append(srvrXMLGenerator.writeValueOf("CreatedByAppName", rs.wasNull() ? null : temp.trim()));

              // ISIndex joins columns 17 and 18, each followed by '#'; for example "12" and "3"
              // give "12#3#". Because StringBuffer.append of a null String appends the text
              // "null", a NULL column yields "null#".
              temp = rs.getString(17);
              StringBuffer sbTemp = new StringBuffer();
              sbTemp.append(rs.wasNull() ? null : temp.trim());
              sbTemp.append("#");
              temp = rs.getString(18);
              sbTemp.append(rs.wasNull() ? null : temp.trim());
              sbTemp.append("#");
              outputXml.append(srvrXMLGenerator.writeValueOf("ISIndex", sbTemp.toString()));

              // TextISIndex is built the same way from columns 28 and 29.
              temp = rs.getString(28);
              sbTemp = new StringBuffer();
              sbTemp.append(rs.wasNull() ? null : temp.trim());
              sbTemp.append("#");
              temp = rs.getString(29);
              sbTemp.append(rs.wasNull() ? null : temp.trim());
              sbTemp.append("#");
              outputXml.append(srvrXMLGenerator.writeValueOf("TextISIndex", sbTemp.toString()));
              sbTemp = null;
              temp = null;

              outputXml.append(srvrXMLGenerator.writeValueOf("DocumentSize", rs.getString(20)));
              outputXml.append(srvrXMLGenerator.writeValueOf("DocOrderNo", rs.getString(2)));
              outputXml.append(srvrXMLGenerator.writeValueOf("FTSDocumentIndex", rs.getString(21)));

              temp = rs.getString(22);
              outputXml.append(srvrXMLGenerator.writeValueOf("ODMADocumentIndex", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(23);
              outputXml.append(srvrXMLGenerator.writeValueOf("EnableLog", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(24);
              outputXml.append(srvrXMLGenerator.writeValueOf("DocumentLock", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(26);
              outputXml.append(srvrXMLGenerator.writeValueOf("Comment", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(27);
              outputXml.append(srvrXMLGenerator.writeValueOf("Author", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(30);
              outputXml.append(srvrXMLGenerator.writeValueOf("FTSFlag", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(31);
              outputXml.append(srvrXMLGenerator.writeValueOf("DocStatus", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(37);
              outputXml.append(srvrXMLGenerator.writeValueOf("CheckoutBy", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(33);
              outputXml.append(srvrXMLGenerator.writeValueOf("FinalizedFlag", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(34);
              outputXml.append(srvrXMLGenerator.writeValueOf("FinalizedDateTime", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(43);
              outputXml.append(srvrXMLGenerator.writeValueOf("LoginUserRights", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(39);
              outputXml.append(srvrXMLGenerator.writeValueOf("ACL", rs.wasNull() ? null : temp.trim()));
              temp = rs.getString(41);
              outputXml.append(srvrXMLGenerator.writeValueOf("ACLMoreFlag", rs.wasNull() ? null : temp.trim()));

              temp = rs.getString(36);
              outputXml.append(srvrXMLGenerator.writeValueOf("CheckoutStatus", rs.wasNull() ? null : temp.trim()));
              // DataDefIndex from column 11 is wrapped in its own nested DataDefinition element
              // inside Document.
              outputXml.append("<DataDefinition>\n");
              outputXml.append(srvrXMLGenerator.writeValueOf("DataDefIndex", rs.getString(11)));
              outputXml.append("</DataDefinition>\n");

              outputXml.append("</Document>\n");
            }
            // The table is dropped after reading whether or not it returned a row, and the drop
            // runs in the same transaction as the function call.
            rs.close();
            stmt.execute("DROP TABLE " + tableName);
            stmt.close();
          }
        }
      }

      outputXml.append(srvrXMLGenerator.closeOutputFile("NGOCreateDocumentVersion"));
      // Commit happens only for a non-negative status; a negative or never-set status is rolled
      // back.
      if (output >= 0) {
        con.commit();
      } else {
        con.rollback();
      }

    } catch (SQLException sqle) {
      DatabaseTransactionServer.errorlog.debug("", sqle);
      jtsErrorCode = -1003;
      jtsError = sqle.getMessage();
    } catch (NumberFormatException nfe) {
      DatabaseTransactionServer.errorlog.debug("", nfe);
      jtsErrorCode = -1012;
    } catch (NullPointerException npe) {
      DatabaseTransactionServer.errorlog.debug("", npe);
      jtsErrorCode = -1001;
    } catch (Exception e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      jtsErrorCode = -1000;
      jtsError = e.toString();
    } catch (Error ee) {
      DatabaseTransactionServer.errorlog.debug("", ee);
      jtsErrorCode = -1000;
      jtsError = ee.toString();
    } finally {
      try {
        // This rollback always runs; after a commit it has nothing left to undo, while on an
        // exception path it discards the partial work.
        con.rollback();
        if (createDocumentVersion != null) {
          createDocumentVersion.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        DatabaseTransactionServer.errorlog.debug("", e);
        jtsErrorCode = -1000;
        jtsError = e.toString();
      }

      // A nonzero code is raised from inside finally; otherwise the built XML is returned.
      if (jtsErrorCode != 0) {
        throw new JTSException(jtsErrorCode, jtsError);
      }
      return outputXml.toString();
    }
  }
}
