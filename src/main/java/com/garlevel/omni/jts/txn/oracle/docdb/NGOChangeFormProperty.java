/*
 * Runs the PRTChangeFormProperty stored procedure to change a form's properties from request XML
 * values, and returns an XML response with the status and, on success, the form's updated row.
 * Empty request strings are sent as SQL NULL. Output slots return the status, a cursor with the
 * form row, lock details and a BLOB locator. When a FormBuffer is sent, its text is written into
 * that BLOB through a class looked up for the cabinet, and only then is the transaction committed.
 * Any failure becomes a negative code, is rolled back and is thrown as JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.LargeObjectInterface;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeFormProperty extends NGOServerInterface
{

  public NGOChangeFormProperty()
  {
  }

  /**
   * Binds the procedure's fifteen slots by position: 8, 9, 10, 13 and 14 are outputs, and the rest
   * are inputs. It returns the response XML, and every caught failure leaves by JTSException
   * instead.
   */
  public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlgen)
      throws JTSException
  {
    int errcode = 0;

    String componentClassName = null;
    CallableStatement cstmt = null;

    StringBuffer xmlBuff = null;
    int lockedByUser = 0;
    String lockMsg = null;
    String errormessage = null;
    ResultSet rs = null;

    try
    {
      cstmt = connection.prepareCall("{call PRTChangeFormProperty(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
      
      // Resolved from the cabinet name here, but used only at the end to write FormBuffer into the
      // BLOB from slot 8.
      componentClassName = ServerProperty.getReference().getBinClassName(xmlparser.getValueOf("CabinetName"));
      int userDBId = Integer.parseInt(xmlparser.getValueOf("UserDBId"));
      cstmt.setInt(1, userDBId);
      cstmt.setString(2, DatabaseTransactionServer.hostName);

      String currDateTime = xmlparser.getValueOf("CurrentDateTime");
      if (currDateTime.equals(""))
        cstmt.setNull(3, Types.CHAR);
      else
        cstmt.setString(3, currDateTime);

      // FormIndex is trimmed before parsing, so " 12 " gives 12. A blank or non-numeric value
      // throws NumberFormatException and is reported as -1012.
      cstmt.setInt(4, Integer.parseInt(xmlparser.getValueOf("FormIndex").trim()));

      String formName = xmlparser.getValueOf("FormName");
      if (formName.equals(""))
        cstmt.setNull(5, Types.CHAR);
      else
        cstmt.setString(5, formName);

      String formType = xmlparser.getValueOf("FormType");
      if (formType.equals(""))
        cstmt.setNull(6, Types.CHAR);
      else
        cstmt.setString(6, formType);

      String comment = xmlparser.getValueOf("Comment");
      if (comment.equals(""))
        cstmt.setNull(7, Types.CHAR);
      else
        cstmt.setString(7, comment);
      cstmt.registerOutParameter(8, Types.BLOB); // Form buffer
      cstmt.registerOutParameter(9, Types.INTEGER); // Status
      cstmt.registerOutParameter(10, oracle.jdbc.OracleTypes.CURSOR); // Ref cursor

      String dupName = xmlparser.getValueOf("DuplicateName");
      if (dupName.equals(""))
        cstmt.setNull(11, Types.CHAR);
      else
        cstmt.setString(11, dupName);

      // An empty NameLength sends NULL. Any other text is trimmed and must parse as an int.
      String dupNameLen = xmlparser.getValueOf("NameLength");
      if (dupNameLen.equals(""))
        cstmt.setNull(12, Types.INTEGER);
      else
        cstmt.setInt(12, Integer.parseInt(dupNameLen.trim()));

      cstmt.registerOutParameter(13, Types.INTEGER); // locked by user
      cstmt.registerOutParameter(14, Types.CHAR); // lock msg

      LargeObjectInterface lobObject;
      String buffer = xmlparser.getValueOf("FormBuffer");
      // Slot 15 only says whether a buffer follows. The buffer text is never bound here; it goes
      // into the BLOB returned in slot 8 after execution.
      if (buffer.length() > 0)
        cstmt.setString(15, "Y");
      else
        cstmt.setString(15, "N");

      cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));

      // Auto-commit is switched off so the procedure's changes and the later BLOB write are
      // committed together. On failure, the finally block rolls back and switches auto-commit back
      // on.
      connection.setAutoCommit(false);
      cstmt.execute();

      int rCode = cstmt.getInt(9);
      xmlBuff = new StringBuffer(500);
      xmlBuff.append(xmlgen.createOutputFile("NGOChangeFormProperty"));
      xmlBuff.append(xmlgen.writeValueOf("Status", String.valueOf(rCode)));
      String tmp = null;

      if (rCode < 0) {
        // For these four status codes the response also carries the lock holder and lock message
        // from slots 13 and 14. Other negative codes only get the looked-up error text.
        if (rCode == -50021 || rCode == -50026 || rCode == -50147 || rCode == -50190) {
          lockedByUser = cstmt.getInt(13);
          xmlBuff.append(xmlgen.writeValueOf("LockByUser", String.valueOf(lockedByUser)));
          lockMsg = cstmt.getString(14);
          // wasNull must be checked right after getString(14). A NULL message stays null, and the
          // Error value then falls back to JTSDBError's text for the code.
          lockMsg = (cstmt.wasNull()) ? null : lockMsg.trim();
          xmlBuff.append(xmlgen.writeValueOf("LockMessage", lockMsg));
          if (lockMsg == null)
            xmlBuff.append(xmlgen.writeValueOf("Error", JTSDBError.getMessage(rCode, connection, userDBId)));
          else
            xmlBuff.append(xmlgen.writeValueOf("Error", lockMsg.trim()));
        } 
        else {
          xmlBuff.append(xmlgen.writeValueOf("Error", JTSDBError.getMessage(rCode, connection, userDBId)));
        }
      } 
      else {
		// Only the first cursor row is read. With no row, the response carries the status but no
		// Form element.
		rs = (ResultSet) cstmt.getObject(10);
        if (rs.next()) {
          xmlBuff.append("<Form>\n");
          xmlBuff.append(xmlgen.writeValueOf("FormIndex", String.valueOf(rs.getInt(2))));

          tmp = rs.getString(3);
          xmlBuff.append(xmlgen.writeValueOf("FormName", (rs.wasNull()) ? "" : tmp.trim()));

          tmp = rs.getString(4);
          // Only the first character is reported. A NULL column writes an empty value.
          xmlBuff.append(
            xmlgen.writeValueOf("FormType", (rs.wasNull()) ? "" : String.valueOf(tmp.charAt(0))));

          xmlBuff.append(xmlgen.writeValueOf("Owner", String.valueOf(rs.getInt(5))));

          tmp = rs.getString(6);
          xmlBuff.append(
            xmlgen.writeValueOf("CreationDateTime", (rs.wasNull()) ? "" : tmp.trim()));

          tmp = rs.getString(7);
          xmlBuff.append(
            xmlgen.writeValueOf("RevisedDateTime", (rs.wasNull()) ? "" : tmp.trim()));

          tmp = rs.getString(8);
          xmlBuff.append(
            xmlgen.writeValueOf("AccessedDateTime", (rs.wasNull()) ? "" : tmp.trim()));

          xmlBuff.append(xmlgen.writeValueOf("DataDefIndex", String.valueOf(rs.getInt(9))));

          tmp = rs.getString(10);
          xmlBuff.append(xmlgen.writeValueOf("Comment", (rs.wasNull()) ? "" : tmp.trim()));

          xmlBuff.append(xmlgen.writeValueOf("DataDefName", rs.getString(11).trim()));

          tmp = rs.getString(12);
          // Unlike the other text columns, a NULL UserName writes a null value rather than an
          // empty string.
          xmlBuff.append(xmlgen.writeValueOf("UserName", (rs.wasNull()) ? null : tmp.trim()));

          xmlBuff.append("</Form>\n");
        }

        if (buffer.length() > 0) {
          // The class named by componentClassName is created by reflection and cast to
          // LargeObjectInterface. A lookup, instantiation or cast failure ends as code -1000.
          lobObject = (LargeObjectInterface) Class.forName(componentClassName).newInstance();
          lobObject.SetBinaryObject(cstmt, 8, buffer);

          // The commit comes only after the BLOB write has succeeded.
          connection.commit();
          connection.setAutoCommit(true);
        }
        rs.close();
      }
      xmlBuff.append(xmlgen.closeOutputFile("NGOChangeFormProperty"));
    } 
    catch (SQLException e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errcode = -1003;
      errormessage = e.getMessage();
    } catch (NumberFormatException e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errcode = -1012;
    } catch (NullPointerException e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errcode = -1001;
    } catch (Exception e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errcode = -1000;
      errormessage = e.toString();
    } catch (Error e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errcode = -1000;
      errormessage = e.toString();
    }
    finally {
      try {
        if (cstmt != null) {
          cstmt.close();
          cstmt = null;
        }
      } 
      catch (Exception e) {
      }

      // The statement is closed first. A non-zero code then rolls back, restores auto-commit and
      // throws; rollback failures are ignored so the original code is the one reported.
      if (errcode != 0) {
        try {
          connection.rollback();
          connection.setAutoCommit(true);
        } 
        catch (Exception exp) {
        }
        throw new JTSException(errcode, errormessage);
      }
    }
    // Reached only when errcode stayed 0, so xmlBuff has been built.
    return xmlBuff.toString();
  }
}
