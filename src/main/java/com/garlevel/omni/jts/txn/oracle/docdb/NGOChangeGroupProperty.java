/*
 * Changes a group's properties through PRTChangeGroupProperty and builds an XML response with the
 * status. Before the call it reads IsMakerCheckerEnabled from PDBLicense. When that value is N,
 * the cursor's first row is written back as a Group element. Otherwise the cursor holds an action
 * id, which is reported, and the request XML is saved against that id in PDBMakerCheckerInfo.
 * Empty text inputs are sent as SQL NULL, and failures become negative codes thrown as
 * JTSException.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOChangeGroupProperty extends NGOServerInterface
{

  public NGOChangeGroupProperty()
  {
  }

  /**
   * Status comes from slot 10 and the cursor from slot 11. The other nine slots are inputs in the
   * procedure's order.
   */
  public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlGenerator)
      throws JTSException
  {
    int errCode = 0;
    StringBuffer xmlBuff = null;
    String errmessage = null;
    CallableStatement cstmt = null;
    ResultSet rs = null;
    PreparedStatement updateStmt = null;    
    try
    {
// MakerChecker
      String isMakerCheckerEnabled = "N";
      Statement stmt = null;
      
      // Any failure while reading the license table is swallowed here, so the group change still
      // runs.
      try
      {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
			if (rs.next())
			{
				isMakerCheckerEnabled = rs.getString(1).trim();
				rs.close();
				stmt.close();			
			}     	  	    	  
      }
      catch (Exception e2)
      {
      }
      finally
      {
        // rs may already be closed on the success path; under JDBC, closing a closed ResultSet
        // again has no effect.
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      cstmt = connection.prepareCall("{call PRTChangeGroupProperty(?,?,?,?,?,?,?,?,?,?,?)}");
      int userDBId = Integer.parseInt(xmlparser.getValueOf("UserDBId"));
      cstmt.setInt(1, userDBId);
      cstmt.setString(2, DatabaseTransactionServer.hostName);
      cstmt.setInt(3, Integer.parseInt(xmlparser.getValueOf("GroupIndex")));

      String name = xmlparser.getValueOf("GroupName");
      if (name.equals(""))
        cstmt.setNull(4, Types.CHAR);
      else
        cstmt.setString(4, name);

      String dateTime = xmlparser.getValueOf("ExpiryDateTime");
      if (dateTime.equals(""))
        cstmt.setNull(5, Types.CHAR);
      else
        cstmt.setString(5, dateTime);

      String privileges = xmlparser.getValueOf("Privileges");
      if (privileges.equals(""))
        cstmt.setNull(6, Types.CHAR);
      else
        cstmt.setString(6, privileges);

      // OwnerIndex and ParentGroupIndex send NULL when empty. Any other text must parse as an int,
      // or the call ends as -1012.
      String tmpStr = xmlparser.getValueOf("OwnerIndex");
      if (tmpStr.equals(""))
        cstmt.setNull(7, Types.INTEGER);
      else
        cstmt.setInt(7, Integer.parseInt(tmpStr));

      String comment = xmlparser.getValueOf("Comment");
      if (comment.equals(""))
        cstmt.setNull(8, Types.CHAR);
      else
        cstmt.setString(8, comment);

      String tmp = xmlparser.getValueOf("ParentGroupIndex");
      if (tmp.equals(""))
        cstmt.setNull(9, Types.INTEGER);
      else
        cstmt.setInt(9, Integer.parseInt(tmp));

      cstmt.registerOutParameter(10, Types.INTEGER); // Status
      cstmt.registerOutParameter(11, oracle.jdbc.OracleTypes.CURSOR);

      cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));

      cstmt.execute();
      xmlBuff = new StringBuffer(500);
      xmlBuff.append(xmlGenerator.createOutputFile("NGOChangeGroupProperty"));
      int rCode = cstmt.getInt(10);
      xmlBuff.append(xmlGenerator.writeValueOf("Status", String.valueOf(rCode)));

      if (rCode < 0) 
      {
        xmlBuff.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(rCode, connection, userDBId)));
      } 
      else 
      {
        // The comparison ignores case, so a lower-case n also selects the direct path.
        if (isMakerCheckerEnabled.equalsIgnoreCase("N")) 
        {
          ResultSet rs1 = (ResultSet) cstmt.getObject(11);
          if (rs1.next()) 
          {
            xmlBuff.append("<Group>\n"); 
            xmlBuff.append(xmlGenerator.writeValueOf("GroupIndex", String.valueOf(rs1.getInt(1))));
            // MainGroupIndex is read as a short, not an int.
            xmlBuff.append(xmlGenerator.writeValueOf("MainGroupIndex", String.valueOf(rs1.getShort(2))));
            tmpStr = rs1.getString(3);
            xmlBuff.append(xmlGenerator.writeValueOf("GroupName", (rs1.wasNull())?null:tmpStr.trim()));
            tmpStr = rs1.getString(4);
            xmlBuff.append(xmlGenerator.writeValueOf("CreationDateTime", (rs1.wasNull())?null:tmpStr.trim()));
            tmpStr = rs1.getString(5);
            xmlBuff.append(xmlGenerator.writeValueOf("ExpiryDateTime", (rs1.wasNull())?null:tmpStr.trim()));
            tmpStr = rs1.getString(6);
            xmlBuff.append(xmlGenerator.writeValueOf("Privileges", (rs1.wasNull())?null:tmpStr.trim()));
            xmlBuff.append(xmlGenerator.writeValueOf("OwnerIndex", String.valueOf(rs1.getInt(7))));
            tmpStr = rs1.getString(8);
            // The ternary's type is char, so a NULL GroupType writes U+0000 rather than "0".
            xmlBuff.append(xmlGenerator.writeValueOf("GroupType", String.valueOf((rs1.wasNull())?0:tmpStr.charAt(0))));
            tmpStr = rs1.getString(9);
            xmlBuff.append(xmlGenerator.writeValueOf("Comment", (rs1.wasNull())?null:tmpStr.trim()));
            tmpStr = rs1.getString(10);
            xmlBuff.append(xmlGenerator.writeValueOf("OwnerName", (rs1.wasNull())?null:tmpStr.trim()));
            tmpStr = rs1.getString(11);
            // ParentGroupIndex is read as text and trimmed, and is written as null when the column
            // is NULL.
            xmlBuff.append(xmlGenerator.writeValueOf("ParentGroupIndex", (rs1.wasNull())?null:tmpStr.trim()));
            xmlBuff.append("</Group>\n");
          }
          rs1.close();
        }
        else
        {
          // Maker-checker: the cursor returns the action id, the request XML is stored against it
          ResultSet rs1 = (ResultSet) cstmt.getObject(11);
          // Stays -1 when the cursor is null or empty, and the update below then targets ActionId
          // -1.
          int intReturnValue = -1;
          if ((rs1 != null) && (rs1.next())) 
          {
             intReturnValue = rs1.getInt(1);
             xmlBuff.append(xmlGenerator.writeValueOf("ActionId", String.valueOf(intReturnValue)));
             rs1.close();
          }
          try 
          {
             String query = "Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?";
             updateStmt = connection.prepareStatement(query);
             String uptXML = xmlparser.toString();
             // Stores the request from its first "<NGO" onward. If that text is absent, indexOf
             // gives -1, substring throws, and the catch below handles it.
             updateStmt.setString(1, uptXML.substring(uptXML.indexOf("<NGO")));
             updateStmt.setInt(2,intReturnValue);
             updateStmt.executeUpdate();
             updateStmt.close();
          }
          catch(Exception e3)
          {
             DatabaseTransactionServer.errorlog.debug("", e3);
             rs1.close();
             if (updateStmt != null)
               updateStmt.close();
          }
        }
      }
      xmlBuff.append(xmlGenerator.closeOutputFile("NGOChangeGroupProperty"));
    }
    catch (SQLException e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errCode = -1003;
      errmessage = e.getMessage();
    } 
    catch (NumberFormatException e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errCode = -1012;
    } 
    catch (NullPointerException e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errCode = -1001;
    } 
    catch (Exception e) {
      DatabaseTransactionServer.errorlog.debug("", e);
      errCode = -1000;
      errmessage = e.toString();
    } 
    catch (Error e) {
      // Unlike the other branches, an Error is not logged before it is turned into -1000.
      errCode = -1000;
      errmessage = e.toString();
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

      if (errCode != 0) {
        throw new JTSException(errCode, errmessage);
      }
    }

    // Reached only when errCode is 0, so xmlBuff has been built.
    return xmlBuff.toString();
  }

}
