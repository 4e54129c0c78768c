/*
 * Deletes a user through stored database functions inside one manually committed transaction and
 * returns the outcome as an XML string. PRTDeleteUser runs first with values read from the
 * request, and its leading status decides whether any further work happens and whether the
 * transaction is committed. For a non-negative status, a flag in PDBLicense picks one of two
 * paths. On the "N" path, PRTCheckUser yields a row id and check value, and DeleteUser is called
 * again while it reports 2. On the other path, a pending row is inserted into PDBMakerCheckerInfo
 * and its action id is returned. Each caught failure becomes a JTSException carrying a numeric
 * code.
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
import java.util.StringTokenizer;

/**
 * Request handler reached through NGOServerInterface; it has no fields, so all state lives in the
 * locals of execute.
 */
public class NGODeleteUser extends NGOServerInterface {

    /**
     * Reads UserDBId, UserIndex, TransferSysDocuments, NameLength, SuperiorIndex and SuperiorFlag
     * from srcParser, writes Status plus either Error or ActionId through xmlGen, and returns the
     * finished XML text.
     */
    public String execute(Connection con, XMLParser srcParser, XMLGenerator xmlGen) throws JTSException
    {

        StringBuffer outputXML = null;
        ResultSet rs = null;

        PreparedStatement preparedStatement = null;
        Statement statement = null;
        int status = -1;

        int actionid = -1;
        String userindex = null;
        // userName starts empty so that, when PDBUser has no row for the index, the maker-checker
        // insert stores NULL in its name column.
        String userName = new String();

        int errorcode = 0;
        String errstring=null;

        try{
            // Auto-commit is off so the delete calls and the maker-checker insert take effect
            // together, and only at the commit near the end.
            con.setAutoCommit(false);

            // write procedure executable statement
            preparedStatement = con.prepareStatement("Select PRTDeleteUser(?,?,?,?,?,?,?)");

            // UserDBId is required: an empty or non-numeric value makes parseInt throw
            // NumberFormatException, which ends the request with -1012.
            int userDBId = Integer.parseInt(srcParser.getValueOf("UserDBId"));
            preparedStatement.setInt(1, userDBId);
            preparedStatement.setString(2, DatabaseTransactionServer.hostName);

            // UserIndex must also parse, but a value of zero or less is sent as SQL NULL rather
            // than as a number.
            int userIndex = Integer.parseInt(srcParser.getValueOf("UserIndex"));

            if (userIndex > 0)
                preparedStatement.setInt(3, userIndex);
            else
                preparedStatement.setNull(3, java.sql.Types.INTEGER);

            String TransferSysDocuments=srcParser.getValueOf("TransferSysDocuments");
            // Only the first character is used, so "Yes" is sent as "Y"; an empty value becomes
            // '\0', which this call and the later DeleteUser call both send as SQL NULL.
            char ctransfer=(TransferSysDocuments.equals("")? '\0' : TransferSysDocuments.charAt(0));
            if(ctransfer!='\0')
                preparedStatement.setString(4, String.valueOf(ctransfer));
            else
                preparedStatement.setNull(4, java.sql.Types.CHAR);

            // name length; a missing or non-positive value is passed as null
            String strNameLength = srcParser.getValueOf("NameLength");
            int iNameLength = (strNameLength.equals("") ? 0 : Integer.parseInt(strNameLength));

            if (iNameLength <= 0)
                preparedStatement.setNull(5, java.sql.Types.INTEGER);
            else
                preparedStatement.setInt(5, iNameLength);

            // superior index. it can be null.
            String strSuperiorIndex = srcParser.getValueOf("SuperiorIndex");
            // The trim happens only when parsing, so a value of spaces alone is not treated as
            // empty; it trims to "" and makes parseInt throw.
            if (strSuperiorIndex.equals(""))
                preparedStatement.setNull(6, java.sql.Types.INTEGER);
            else
                preparedStatement.setInt(6, Integer.parseInt(strSuperiorIndex.trim()));

            // Any non-empty SuperiorFlag is passed on trimmed, with no check of its content.
            String strSuperiorFlag = srcParser.getValueOf("SuperiorFlag");
            if (strSuperiorFlag.equals(""))
                preparedStatement.setNull(7, java.sql.Types.CHAR);
            else
                preparedStatement.setString(7, strSuperiorFlag.trim());

            // execute is used rather than executeQuery, so the single result cell is fetched
            // afterwards through getResultSet.
            preparedStatement.execute();
            // process outputXML

            outputXML = new StringBuffer();
            // The same calledFrom value opens and closes the output document.
            String calledFrom = new String("NGODeleteUser");

            // --Initialize Output XML class 'XMLGenerator'
            outputXML.append(xmlGen.createOutputFile(calledFrom));

            // --Getting the result of the procedure
            rs = preparedStatement.getResultSet();
            if (rs != null)
            {
                if (rs.next()){
                    String rse = rs.getString(1);
                    // Closed right after reading the one cell because rs is reused for each later
                    // query.
                    rs.close();
                    if (!rse.equals("")){
                        // The procedure returns one string of fields separated by Char255. The
                        // first field is the status, so "0" followed by a separator and a message
                        // gives status 0.
                        StringTokenizer resValTk = new StringTokenizer(rse, JTSConstant.Char255);
                        status = Integer.parseInt(resValTk.nextToken().trim());
                        outputXML.append(xmlGen.writeValueOf("Status",
                                String.valueOf(status)));
                        // A negative status is written with its message, and the later check on
                        // status rolls it back.
                        if (status < 0) {
                            outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
                        } else {

                            // Check whether maker-checker is enabled
                            String isenabled="N";
                            try{
                                statement = con.createStatement();
                                rs = statement.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
                                if (rs.next()){
                                    isenabled = rs.getString(1).trim();
                                    rs.close();
                                }
                            }catch(Exception e){
                            	// A failed license lookup is only logged, and the delete continues
                            	// with the default flag.
                            	DatabaseTransactionServer.errorlog.debug("",e);
                                rs.close();
                            }
                            if (statement != null)
                                statement.close();
                            // The comparison ignores case, so "n" also deletes directly; any other
                            // value, "Y" included, records a maker-checker entry instead.
                            if(isenabled.equalsIgnoreCase("N")){
                                // Resolve the user's row id and check value, then delete until the status is no longer 2
                                int iCheckUserStatus = 2;

                                // write procedure executable statement
                                preparedStatement.close();
                                preparedStatement = con.prepareStatement("SELECT PRTCheckUser(?,?)");

                                preparedStatement.setInt(1, userDBId);
                                preparedStatement.setString(2, DatabaseTransactionServer.hostName);

                                preparedStatement.execute();

                                rs = preparedStatement.getResultSet();
                                // Both stay -1 when PRTCheckUser returns no row or an empty
                                // string, and DeleteUser then receives -1 for its row id and check
                                // value.
                                int userRowId = -1;
                                int userCheckValue = -1;

                                if (rs != null)
                                {
                                    if (rs.next()){
                                        String strOut = rs.getString(1);
                                        rs.close();
                                        if (!strOut.equals("")){
                                            StringTokenizer stOutParams = new StringTokenizer(strOut, JTSConstant.Char255);

                                            // skip the message token
                                            stOutParams.nextToken();

                                            userRowId = Integer.parseInt(stOutParams.nextToken().trim());
                                            userCheckValue  = Integer.parseInt(stOutParams.nextToken().trim());
                                        }
                                    }
                                }

                                // Statuses from this loop are not written to the output and do not
                                // affect the commit, which depends only on the PRTDeleteUser
                                // status. A call returning no row or an empty string leaves
                                // iCheckUserStatus at 2, so the call repeats.
                                while (iCheckUserStatus == 2)
                                {
                                    // write procedure executable statement
                                    preparedStatement.close();
                                    // Compared with PRTDeleteUser, there is no host name, the row
                                    // id comes first, and two extra arguments follow the superior
                                    // flag.
                                    preparedStatement = con.prepareStatement("Select DeleteUser(?,?,?,?,?,?,?,?)");

                                    // first parameter : Row Id of the user to be deleted.
                                    preparedStatement.setInt(1, userRowId);

                                    if (userIndex > 0)
                                        preparedStatement.setInt(2, userIndex);
                                    else
                                        preparedStatement.setNull(2, java.sql.Types.INTEGER);

                                    if(ctransfer!='\0')
                                        preparedStatement.setString(3, String.valueOf(ctransfer));
                                    else
                                        preparedStatement.setNull(3, java.sql.Types.CHAR);

                                    // name length; a non-positive value is passed as null
                                    if (iNameLength <= 0)
                                        preparedStatement.setNull(4, java.sql.Types.INTEGER);
                                    else
                                        preparedStatement.setInt(4, iNameLength);

                                    // superior index. it can be null.
                                    strSuperiorIndex = srcParser.getValueOf("SuperiorIndex");
                                    if (strSuperiorIndex.equals(""))
                                        preparedStatement.setNull(5, java.sql.Types.INTEGER);
                                    else
                                        preparedStatement.setInt(5, Integer.parseInt(strSuperiorIndex.trim()));

                                    strSuperiorFlag = srcParser.getValueOf("SuperiorFlag");
                                    if (strSuperiorFlag.equals(""))
                                        preparedStatement.setNull(6, java.sql.Types.CHAR);
                                    else
                                        preparedStatement.setString(6, strSuperiorFlag.trim());

                                    // Always "N" on this path.
                                    preparedStatement.setString(7, "N");

                                    // The check value obtained from PRTCheckUser.
                                    preparedStatement.setInt(8, userCheckValue);

                                    preparedStatement.execute();

                                    rs = preparedStatement.getResultSet();
                                    if (rs != null)
                                    {
                                        if (rs.next()){
                                            String strOutput = rs.getString(1);
                                            rs.close();

                                            if (!strOutput.equals("")){
                                                StringTokenizer stOutputParams = new StringTokenizer(strOutput, JTSConstant.Char255);

                                                // Only the first field is read: 2 repeats the loop,
                                                // and any other number ends it.
                                                iCheckUserStatus = Integer.parseInt(stOutputParams.nextToken().trim());
                                            }
                                        }
                                    }
                                }
                            }else{
                                // Maker-checker enabled: record the action for approval.
                                PreparedStatement pstmt = null;
                                try{
                                    statement = con.createStatement();
                                    // Replaces userDBId with the USERINDEX of the PDBConnection
                                    // row whose RANDOMNUMBER equals the incoming id; if there is
                                    // no row, the incoming id is kept.
                                    rs = statement.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + userDBId);
                                    if (rs.next()){
                                        userDBId = rs.getInt(1);
                                        rs.close();
                                    }
                                    // fetch ActionId from the database
                                    rs = statement.executeQuery("SELECT NEXTVAL('MakerCheckerActionId') AS DUAL");
                                    if (rs.next()) {
                                        actionid = rs.getInt(1);
                                        rs.close();
                                    }
                                    // get UserName for the user being deleted
                                    rs = statement.executeQuery("SELECT UserName FROM PDBUser WHERE UserIndex = " + userIndex);
                                    if(rs.next()) {
                                        userName = rs.getString(1);
                                        rs.close();
                                    }
                                    statement.close();

                                    //code to assign userIndex to variable
                                    userindex = String.valueOf(userIndex);

                                    // Columns in order: action id, literal 3, request packet,
                                    // resolved user id, two NULLs, literal 'P', current time,
                                    // NULL, target index, target name, then four bound NULLs.
                                    pstmt = con.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES " +
                                            "(?, 3, ?, ?, NULL, NULL,'P',now(), NULL, ?, ?, ?, ?, ?, ?)");
                                    pstmt.setInt(1, actionid);
                                    String packet = srcParser.toString();
                                    // keep the request packet from its root element on
                                    packet = packet.substring(packet.indexOf("<NGO"));
                                    pstmt.setString(2, packet);
                                    pstmt.setInt(3, userDBId);
                                    if (!userindex.equalsIgnoreCase("")){
                                        pstmt.setString(4, userindex);
                                    }
                                    else{
                                        pstmt.setNull(4, java.sql.Types.VARCHAR);
                                    }
                                    // set UserName
                                    if (!userName.equalsIgnoreCase("")){
                                        pstmt.setString(5, userName);
                                    }
                                    else{
                                        pstmt.setNull(5, java.sql.Types.VARCHAR);
                                    }
                                    pstmt.setNull(6, java.sql.Types.VARCHAR);
                                    pstmt.setNull(7, java.sql.Types.VARCHAR);
                                    pstmt.setNull(8, java.sql.Types.VARCHAR);
                                    pstmt.setNull(9, java.sql.Types.VARCHAR);
                                    pstmt.executeUpdate();
                                    pstmt.close();
                                    // ActionId appears in the output only on this path.
                                    outputXML.append(xmlGen.writeValueOf("ActionId", String.valueOf(actionid)));
                                }catch(Exception e){
                                	DatabaseTransactionServer.errorlog.debug("",e);
                                    if(rs!=null){
                                        rs.close();
                                    }
                                    statement.close();
                                    if (pstmt != null)
                                        pstmt.close();
                                    // Resources are closed first, then the exception is rethrown
                                    // so the outer handlers set the code; a SQLException yields
                                    // -1003.
                                    throw e;
                                }
                            }
                        }
                    }
                }
            }

            // The document is closed on every path that did not throw, including when no result
            // row came back.
            outputXML.append(xmlGen.closeOutputFile(calledFrom));
            // status stays -1 when the procedure returns no row or an empty string, so those cases
            // roll back just like a negative status.
            if (status>=0) {
                // Commits both the PRTDeleteUser work and whatever the chosen path added.
                con.commit();
            }else{
                con.rollback();
            }

        } catch (SQLException sqe){
        	DatabaseTransactionServer.errorlog.debug("",sqe);
            // The driver's message is carried in the exception.
            errorcode = -1003;
            errstring=sqe.getMessage();
        } catch (NumberFormatException e) {
        	DatabaseTransactionServer.errorlog.debug("",e);
            // No message is set here, so the exception carries only the code.
            errorcode = -1012;//NUMBER_FORMAT
        } catch (NullPointerException nu) { // Handles SQL NULL Pointer Exception.
        	DatabaseTransactionServer.errorlog.debug("",nu);
            errorcode = -1001;//SQL_NULL
        } catch (Exception e) {
        	DatabaseTransactionServer.errorlog.debug("",e);
            errorcode = -1000;//EXCEPTION_OCCURED
            errstring=e.toString();
        } catch (Error err) {
        	DatabaseTransactionServer.errorlog.debug("",err);
            errorcode = -1000;//EXCEPTION_OCCURED
            errstring=err.toString();
        }  finally {
            try{
                // Runs on every exit: after a commit there is nothing pending to undo, and after a
                // failure it discards the partial deletes or insert.
                con.rollback();
                // Only the statement currently held by preparedStatement is closed here.
                if (preparedStatement != null) preparedStatement.close();
            }catch (Exception e){
            	DatabaseTransactionServer.errorlog.debug("",e);
                // A failure during this cleanup replaces any earlier error code and message.
                errorcode = -1000;//EXCEPTION_OCCURED
                errstring=e.toString();
            }
            // The exception is thrown from finally, so the return below runs only when no code was
            // set.
            if(errorcode!=0){
    	   	  	throw new JTSException(errorcode,errstring);
            }
        }
        // outputXML is non-null here, because every path that leaves it unset goes through a catch
        // that sets a non-zero code and throws.
        return outputXML.toString();
    }
}
