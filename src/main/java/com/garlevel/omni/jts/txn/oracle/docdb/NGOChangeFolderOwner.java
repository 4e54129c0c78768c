/*
 * Changes a folder's owner through the PRTChangeFolderOwner stored procedure and returns an XML
 * status reply. execute binds the user id, the host name and five optional request values, turning
 * each empty value into SQL NULL. It then reads the status from out parameter 8, and a negative
 * status adds an error message resolved by JTSDBError. Failures are logged, mapped to numeric
 * codes and rethrown as JTSException once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

public class NGOChangeFolderOwner extends com.garlevel.omni.jts.txn.NGOServerInterface {
    public String execute(java.sql.Connection con, com.garlevel.omni.jts.cmgr.XMLParser sXMLParser, com.garlevel.omni.jts.cmgr.XMLGenerator sXMLGen) throws com.garlevel.omni.jts.excp.JTSException {
        StringBuffer sTmp = null;
        java.sql.CallableStatement _stmt = null;
        java.sql.ResultSet _rs1 = null;
        int nMainCode = 0;
        String _subEx = null;
        try {
            // Parameters in order: user id, host name, folder, new owner, old owner, inheritance
            // flag, run-as-job flag, status out.
            _stmt = con.prepareCall("{call PRTChangeFolderOwner(?,?,?,?,?,?,?,?)}");
            String _userDBId = sXMLParser.getValueOf("UserDBId");
            _stmt.setInt(1, Integer.parseInt(_userDBId));
            _stmt.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
            // Empty input values are passed to the procedure as NULL
            String stmp1 = sXMLParser.getValueOf("FolderIndex");
            // Only an exactly empty string counts as missing; " " goes on to parseInt and fails as
            // -1012.
            if (stmp1.equalsIgnoreCase(""))
                _stmt.setNull(3, java.sql.Types.INTEGER);
            else
                _stmt.setInt(3, Integer.parseInt(stmp1));
            stmp1 = sXMLParser.getValueOf("NewOwner");
            if (stmp1.equalsIgnoreCase(""))
                _stmt.setNull(4, java.sql.Types.INTEGER);
            else
                _stmt.setInt(4, Integer.parseInt(stmp1));
            stmp1 = sXMLParser.getValueOf("OldOwner");
            if (stmp1.equalsIgnoreCase(""))
                _stmt.setNull(5, java.sql.Types.INTEGER);
            else
                _stmt.setInt(5, Integer.parseInt(stmp1));
            // The two flag values are passed as trimmed strings without checking their content.
            stmp1 = sXMLParser.getValueOf("OwnerInheritance");
            if (stmp1.equalsIgnoreCase(""))
                _stmt.setNull(6, java.sql.Types.CHAR);
            else
                _stmt.setString(6, stmp1.trim());
            stmp1 = sXMLParser.getValueOf("RunAsJob");
            if (stmp1.equalsIgnoreCase(""))
                _stmt.setNull(7, java.sql.Types.CHAR);
            else
                _stmt.setString(7, stmp1.trim());
            _stmt.registerOutParameter(8, java.sql.Types.INTEGER);
            _stmt.setQueryTimeout(com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));
            _stmt.execute();
            // Any result set from the call is fetched only so it can be closed; the reply uses the
            // status alone.
            _rs1 = _stmt.getResultSet();
            int nRetVal = _stmt.getInt(8);
            sTmp = new StringBuffer(500);
            sTmp.append(sXMLGen.createOutputFile("NGOChangeFolderOwner"));
            sTmp.append(sXMLGen.writeValueOf("Status", String.valueOf(nRetVal)));
            // The Error element appears only for negative statuses; zero or positive statuses
            // return Status alone.
            if (nRetVal < 0) {
                sTmp.append(sXMLGen.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(nRetVal, con, Integer.parseInt(_userDBId))));
            }


            if (_rs1 != null)
                _rs1.close();
            sTmp.append(sXMLGen.closeOutputFile("NGOChangeFolderOwner"));

        }
        catch (java.sql.SQLException sqle) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", sqle);
            nMainCode = -1003;
            // Unlike NGOChangeDocumentOrder, every failure with vendor code 0 here gets a
            // SQLState-based message.
            if (sqle.getErrorCode() != 0) {
                _subEx = sqle.getMessage();
            } else {
                _subEx = (new com.garlevel.omni.jts.excp.JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
            }
        } catch (NumberFormatException nfex) {
            // Each catch block logs the exception before setting its code, so the stack trace goes
            // to the debug log.
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", nfex);
            nMainCode = -1012;
        } catch (NullPointerException npe) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", npe);
            nMainCode = -1001;
        } catch (Exception ine) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", ine);
            nMainCode = -1000;
            _subEx = ine.toString();
        } catch (java.lang.Error le) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", le);
            nMainCode = -1000;
            _subEx = le.toString();
        } finally {


            // Close failures are ignored so they cannot hide the recorded outcome.
            try {
                if (_stmt != null) {
                    _stmt.close();
                    _stmt = null;
                }

            } catch (Exception x) {
            }


            // The exception is raised only after cleanup; on success control reaches the return
            // with the finished reply.
            if (nMainCode != 0) {
                throw new com.garlevel.omni.jts.excp.JTSException(nMainCode, _subEx);
            }

        }
        return sTmp.toString();
    }
}
