/*
 * Reorders documents inside one folder by calling the PRTChangeDocumentOrder stored procedure, and
 * returns the result as an XML reply. execute reads the user id, the folder index and the repeated
 * DocumentIndex/DocOrderNo pairs from the parsed request. It packs the pairs into one delimited
 * string and binds that string along with their count. After the call, a negative status from out
 * parameter 6 yields an error reply; any other status walks the cursor in out parameter 7 and
 * writes one Document element per row. Failures are mapped to numeric codes and rethrown as
 * JTSException once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

public class NGOChangeDocumentOrder extends com.garlevel.omni.jts.txn.NGOServerInterface {
    /**
     * The whole reply is built in sTmp and returned only when no error code was set; the
     * connection is used but not closed here.
     */
    public String execute(java.sql.Connection con, com.garlevel.omni.jts.cmgr.XMLParser sXMLParser, com.garlevel.omni.jts.cmgr.XMLGenerator sXMLGen) throws com.garlevel.omni.jts.excp.JTSException {
        java.sql.CallableStatement _stmt = null;
        java.sql.ResultSet _rs1 = null;
        StringBuffer sTmp = null;
        // Stays 0 on success; every catch block sets it nonzero, and the finally block turns that
        // into a thrown JTSException.
        int nMainCode = 0;
        String _subEx = null;
        try {
            int validate;
            int DocIndex_size;
            // Parameters in order: user id, host name, folder, pair count, packed pairs, status
            // out, cursor out.
            _stmt = con.prepareCall("{call PRTChangeDocumentOrder(?,?,?,?,?,?,?)}");
            String _userDBId = sXMLParser.getValueOf("UserDBId");
            // An empty or non-numeric UserDBId makes parseInt throw NumberFormatException, which
            // becomes code -1012.
            _stmt.setInt(1, Integer.parseInt(_userDBId));
            _stmt.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
            String _FolderIndex = sXMLParser.getValueOf("FolderIndex");
            int iParentFolderIndex = Integer.parseInt(_FolderIndex);
            _stmt.setInt(3, iParentFolderIndex);
            // This count drives both the count parameter and the number of pairs read in the loop
            // below.
            DocIndex_size = sXMLParser.getNoOfFields("DocumentIndex");
            // With no DocumentIndex fields the count is bound as SQL NULL rather than 0.
            if (DocIndex_size > 0) {
                _stmt.setInt(4, DocIndex_size);
            }
            else
                _stmt.setNull(4, java.sql.Types.INTEGER);
            {
                // Pairs are sent as "DocumentIndex#DocOrderNo," for each document
                sTmp = new StringBuffer(255);
                // The first pair comes from getFirstValueOf and the rest from getNextValueOf, so
                // both tags advance in step and the i-th DocumentIndex pairs with the i-th
                // DocOrderNo; indexes 10 and 11 with orders 2 and 1 give "10#2,11#1," including
                // the trailing comma.
                if (DocIndex_size > 0) {
                sTmp.append(sXMLParser.getFirstValueOf("DocumentIndex"));
                sTmp.append("#");
                sTmp.append(sXMLParser.getFirstValueOf("DocOrderNo"));
                sTmp.append(",");
                for (int i = 1; i < DocIndex_size; i++) {
                    sTmp.append(sXMLParser.getNextValueOf("DocumentIndex"));
                    sTmp.append("#");
                    sTmp.append(sXMLParser.getNextValueOf("DocOrderNo"));
                    sTmp.append(",");
                }
                }
                // The buffer is empty only when no DocumentIndex was sent, so the pair string is
                // then NULL as well.
                if (sTmp.length() == 0) {
                    _stmt.setNull(5, java.sql.Types.LONGVARCHAR);
                } else
                    _stmt.setString(5, sTmp.toString());

                _stmt.registerOutParameter(6, java.sql.Types.INTEGER);
                // Read back below through getObject as a
                // ResultSet.
                _stmt.registerOutParameter(7, oracle.jdbc.OracleTypes.CURSOR);
                // The timeout is looked up per cabinet from the server properties, using the
                // request's CabinetName.
                _stmt.setQueryTimeout(com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));
                _stmt.execute();
                // The packed pair string has already been bound, so the buffer is replaced to
                // start the reply.
                sTmp = new StringBuffer(500);
                sTmp.append(sXMLGen.createOutputFile("NGOChangeDocumentOrder"));
                // The status is read before the cursor; a negative value means the procedure
                // reported an error.
                validate = _stmt.getInt(6);
                sTmp.append(sXMLGen.writeValueOf("Status", String.valueOf(validate)));
                if (validate < 0) {
                    // The error text is resolved from the status code via JTSDBError, and no
                    // Documents element is written in this case.
                    sTmp.append(sXMLGen.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(validate, con, Integer.parseInt(_userDBId))));
                } else {
                    sTmp.append("<Documents>\n");
                    // Columns are read by position, so the output depends on the procedure's
                    // column order; not every column is emitted.
                    _rs1 = (java.sql.ResultSet) _stmt.getObject(7);
                    while (_rs1.next()) {
                        sTmp.append("<Document>\n");
                        sTmp.append(sXMLGen.writeValueOf("DocumentIndex", _rs1.getString(1)));
                        sTmp.append(sXMLGen.writeValueOf("DocumentVersionNo", _rs1.getString(2)));
                        // wasNull reports on the most recent getString, so each text column is
                        // fetched into stmp1 right before the test; a NULL column is written as
                        // null and any other is trimmed.
                        String stmp1 = _rs1.getString(4);

                        sTmp.append(sXMLGen.writeValueOf("DocumentName", _rs1.wasNull() ? null : stmp1.trim()));
                        sTmp.append(sXMLGen.writeValueOf("OwnerIndex", _rs1.getString(5)));
                        stmp1 = _rs1.getString(6);
                        sTmp.append(sXMLGen.writeValueOf("CreationDateTime", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(7);
                        sTmp.append(sXMLGen.writeValueOf("RevisedDateTime", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(8);
                        sTmp.append(sXMLGen.writeValueOf("AccessDateTime", _rs1.wasNull() ? null : stmp1.trim()));
                        sTmp.append("<DataDefinition>\n");
                        sTmp.append(sXMLGen.writeValueOf("DataDefIndex", _rs1.getString(9)));
                        sTmp.append("</DataDefinition>\n");
                        stmp1 = _rs1.getString(10);
                        sTmp.append(sXMLGen.writeValueOf("VersionFlag", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(11);
                        sTmp.append(sXMLGen.writeValueOf("AccessType", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(12);
                        sTmp.append(sXMLGen.writeValueOf("DocumentType", _rs1.wasNull() ? null : stmp1.trim()));
                        sTmp.append(sXMLGen.writeValueOf("CreatedByApp", _rs1.getString(13)));
                        // Columns 15 and 16 are joined with '#' separators; values 5 and 7 give
                        // "5#7#".
                        sTmp.append(sXMLGen.writeValueOf("ISIndex", _rs1.getString(15).trim() + "#" + _rs1.getString(16).trim() + "#"));
                        sTmp.append(sXMLGen.writeValueOf("NoOfPages", _rs1.getString(17)));
                        sTmp.append(sXMLGen.writeValueOf("DocumentSize", _rs1.getString(18)));
                        sTmp.append(sXMLGen.writeValueOf("FTSDocumentIndex", _rs1.getString(19)));
                        stmp1 = _rs1.getString(20);
                        sTmp.append(sXMLGen.writeValueOf("ODMADocumentIndex", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(21);
                        sTmp.append(sXMLGen.writeValueOf("EnableLog", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(22);
                        sTmp.append(sXMLGen.writeValueOf("DocumentLock", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(24);
                        sTmp.append(sXMLGen.writeValueOf("Comment", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(25);
                        sTmp.append(sXMLGen.writeValueOf("Author", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(28);
                        sTmp.append(sXMLGen.writeValueOf("Author", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(29);
                        sTmp.append(sXMLGen.writeValueOf("DocStatus", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(30);
                        sTmp.append(sXMLGen.writeValueOf("ExpiryDateTime", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(31);
                        sTmp.append(sXMLGen.writeValueOf("FinalizedFlag", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(32);
                        sTmp.append(sXMLGen.writeValueOf("FinalizedDateTime", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(34);
                        sTmp.append(sXMLGen.writeValueOf("CheckoutStatus", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(37);
                        sTmp.append(sXMLGen.writeValueOf("UsefulInfo", _rs1.wasNull() ? null : stmp1.trim()));
                        stmp1 = _rs1.getString(39);
                        sTmp.append(sXMLGen.writeValueOf("ACLMoreFlag", _rs1.wasNull() ? null : stmp1.trim()));
                        // The last two elements give each document's folder and its order number
                        // after the change.
                        sTmp.append(sXMLGen.writeValueOf("ParentFolderIndex", _rs1.getString(40)));
                        sTmp.append(sXMLGen.writeValueOf("DocOrderNo", _rs1.getString(41)));
                        sTmp.append("</Document>\n");
                    }
                    // Only the cursor is closed here; the statement is closed in the finally
                    // block.
                    _rs1.close();
                    sTmp.append("</Documents>\n");
                }
            }
            // The closing tag is added for both the success reply and the negative-status reply.
            sTmp.append(sXMLGen.closeOutputFile("NGOChangeDocumentOrder"));
        }
        catch (java.sql.SQLException sqle) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", sqle);
            nMainCode = -1003;
            // A vendor error code of 0 gives a message only for SQLState 08S01, the standard
            // communication-failure state; otherwise _subEx stays null.
            if (sqle.getErrorCode() == 0) {

                if (sqle.getSQLState().equalsIgnoreCase("08S01"))
                    _subEx = (new com.garlevel.omni.jts.excp.JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
            } else
                _subEx = sqle.getMessage();
        } catch (NumberFormatException nfex) {
            // Bad numeric input is reported as -1012 with no detail text.
            nMainCode = -1012;
        } catch (NullPointerException npe) {
            nMainCode = -1001;
        } catch (Exception ine) {
            // Any other exception becomes -1000, carrying its toString text.
            nMainCode = -1000;
            _subEx = ine.toString();
        } catch (java.lang.Error le) {
            // Errors are caught too and reported the same way as general exceptions.
            nMainCode = -1000;
            _subEx = le.toString();
        } finally {


            // Close failures are swallowed so they cannot replace the outcome already recorded.
            try {
                if (_stmt != null) {
                    _stmt.close();
                    _stmt = null;
                }
            } catch (Exception x) {
            }


            // The exception is thrown only after the statement is closed; on success control falls
            // through to the return.
            if (nMainCode != 0)
                throw new com.garlevel.omni.jts.excp.JTSException(nMainCode, _subEx);


        }
        return sTmp.toString();
    }
}
