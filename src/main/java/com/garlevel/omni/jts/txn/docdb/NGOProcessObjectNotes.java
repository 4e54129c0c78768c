/*
 * Adds a note to an object with an audit trail row, or, for process types F and D, checks the
 * rights of the user given by UserDBId on that object. Values are read from the request XML, the
 * rights check runs as a stored procedure, the creator's user name and the folder name are looked
 * up, and the note and audit rows are inserted with one shared timestamp. The reply carries
 * Status, plus Error when the rights check returns a negative status. Any failure is logged and
 * rethrown as a JTSException with a code per exception kind. No commit or rollback is issued here,
 * so both inserts follow the transaction mode of the given connection.
 */
package com.garlevel.omni.jts.txn.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Service to add a note to the object(folder).<p>
 *
 * Source File Name: NGOProcessObjectNotes.java<p>
 *
 * Tasks Performed:<p>
 * 1. Checks the rights on the object for process type F or D.<p>
 * 2. Inserts the note into PDBObjectNotes for process type A and updates AuditTrail.<p>
 * <p>
 <table border="1" width="100%" cellspacing="0" cellpadding="0" >
 <tr>
 <td colspan="5" align="left">INPUT</td>
 </tr>
 <tr>
 <td colspan="5" align="left">&lt;NGOProcessObjectNotes_Input&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;Option&gt;NGOProcessObjectNotes&lt;/Option&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;UserDBId&gt;value&lt;/UserDBId&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;CabinetName&gt;value&lt;/CabinetName&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;ObjectIndex&gt;value&lt;/ObjectIndex&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;ObjectType&gt;value&lt;/ObjectType&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;CreatedBy&gt;value&lt;/CreatedBy&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;NoteIndex&gt;value&lt;/NoteIndex&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;CurrentDateTime&gt;value&lt;/CurrentDateTime&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;Notes&gt;value&lt;/Notes&gt; </td>
 </tr>

 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;ProcessType&gt;value&lt;/ProcessType&gt; </td>
 </tr>

 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;ActivityName&gt;value&lt;/ActivityName&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;ActionName&gt;value&lt;/ActionName&gt; </td>
 </tr>
 </table>

 <p>
 <table border="1" width="100%" cellspacing="0" cellpadding="0" >
 <tr>
 <td colspan="5" align="left">OUTPUT</td>
 </tr>
 <tr>
 <td colspan="5" align="left">&lt;NGOProcessObjectNotes&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;Status&gt;value&lt;/Status&gt; </td>
 </tr>
 <tr>
 <td width="20"> </td>
 <td colspan="4" align="left">&lt;Error&gt;value&lt;/Error&gt; </td>
 </tr>
 <tr>
 <td colspan="5" align="left">&lt;/NGOProcessObjectNotes&gt; </td>
 </tr>
 </table>
 */
public class NGOProcessObjectNotes extends NGOServerInterface
{
         public String execute(Connection con, XMLParser xmlp, XMLGenerator xmlg) throws JTSException
            {

                StringBuffer buff			=   null;
                CallableStatement callstmt	=   null;
                int status					=   0;
                String strError				=	null;
                int userDBId				=	0;
                int objectIndex				=	0;
                char objectType				=	0;
                int createdBy				=	0;
                Timestamp currentDateTime	=	null;
                PreparedStatement prestmt	=	null;
                ResultSet rst				=	null;

                try
                {
                    // UserDBId and ObjectIndex have no defaults: an empty or non-numeric value
                    // throws NumberFormatException, and the request fails with -1012.
                    userDBId = Integer.parseInt(xmlp.getValueOf("UserDBId"));
                    String sti=xmlp.getValueOf("ProcessType");
                    // An empty ProcessType becomes char 0, which matches none of F, D or A, so
                    // only the user lookup, a Status of 0 and the audit row are produced.
                    char processType = sti.equals("") ? 0:sti.charAt(0);

                    String sty=xmlp.getValueOf("ObjectType");
                    // An empty ObjectType becomes char 0; the rights call binds it as SQL NULL,
                    // but the inserts store a one-character string holding char 0.
                    objectType = sty.equals("") ? 0:sty.charAt(0);


                    String stj=xmlp.getValueOf("ObjectIndex");
                    objectIndex = Integer.parseInt(stj);

                    String stk=xmlp.getValueOf("CreatedBy");
                    // A missing CreatedBy becomes -1, which is then used for the user-name lookup,
                    // the note's creator and the audit row's user index.
                    createdBy = stk.equals("") ? -1:Integer.parseInt(stk);


                    String stl=xmlp.getValueOf("CurrentDateTime");

                    Calendar cal;


 
                    if(stl.equalsIgnoreCase(""))
                    {
                        // The current time is formatted to whole seconds and parsed back, which
                        // drops milliseconds: 10:15:30.742 becomes 10:15:30.000.
                        cal = Calendar.getInstance();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String temp = formatter.format(cal.getTime());             //apply pattern on Calendar
                        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        currentDateTime = new Timestamp(formatter.parse(temp).getTime());     //parse pattern from string
                    }
                    else
                    {
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                        // A supplied value must begin in the yyyy-MM-dd HH:mm:ss pattern; a
                        // ParseException lands in the generic handler as -1000.
                        currentDateTime = new Timestamp(formatter.parse(stl).getTime());
                    }


                    String strNoteIndex=xmlp.getValueOf("NoteIndex");
                    // A non-numeric NoteIndex raises NumberFormatException and fails the request
                    // with -1012.
                    int noteIndex = strNoteIndex.equals("")? -1:Integer.parseInt(strNoteIndex);

                    String strNotes=xmlp.getValueOf("Notes");

                    String activityName=xmlp.getValueOf("ActivityName");

                    String actionName=xmlp.getValueOf("ActionName");

                    // flag and flagXML keep these values: flag 0 binds a NULL flag in the rights
                    // call, and flagXML, being non-null, binds as an empty string there and in the
                    // note insert.
                    int flag=0;
                    String flagXML = "";
                    // rightsStatus stays 0 unless the rights check sets it, so every other path
                    // takes the success branch below.
                    int rightsStatus = 0;

                    String userName="";

                    // actionId and the audit comment keep these defaults unless a note is
                    // inserted, and are written to the audit row either way.
                    int actionId=-1;

                    String auditTrailComment="";


                    buff = new StringBuffer(500);
                    buff.append(xmlg.createOutputFile("NGOProcessObjectNotes"));


                    if(processType== 'F' || processType == 'D')
                    {
                        int rightRequired = 6;
                        // Eleven placeholders are bound strictly in order through parst; positions
                        // 5, 10 and 11 are registered as outputs, so any added parameter must keep
                        // the procedure's order.
                        callstmt = con.prepareCall("exec PRTCheckRights ?,?,?,?,?,?,?,?,?,?,?");
                        int parst = 1;
                        callstmt.setInt(parst++, userDBId);
                        if ( objectType == 0 ) callstmt.setNull(parst++, Types.CHAR);
                        else callstmt.setString(parst++, String.valueOf(objectType));

                        callstmt.setInt(parst++, objectIndex);
                        callstmt.setInt(parst++, rightRequired);
                        callstmt.registerOutParameter(parst++, Types.CHAR);
                        callstmt.setNull(parst++, Types.SMALLINT);
                        callstmt.setNull(parst++, Types.CHAR);
                        if ( flag != 0) callstmt.setString(parst++, String.valueOf((char)flag) + "");
                        else callstmt.setNull(parst++, Types.CHAR);
                        if(flagXML!=null)
                            callstmt.setString(parst++, flagXML);
                        else
                            callstmt.setNull(parst++,Types.CHAR);

                        callstmt.registerOutParameter(parst++, Types.CHAR);
                        callstmt.registerOutParameter(parst++, Types.INTEGER);

                        // The timeout comes from the server settings for the cabinet named in the
                        // request.
                        callstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlp.getValueOf("CabinetName")));

                        callstmt.execute();

                        // The status is read from column 3; with several rows the last one wins,
                        // and with no result set it stays 0.
                        rst = callstmt.getResultSet();
                        if(rst != null)
                        {
                            while(rst.next())
                            {
                                rightsStatus = rst.getInt(3);
                            }
                        }
                        buff.append(xmlg.writeValueOf("Status",String.valueOf(rightsStatus)));

                    }
                    // A negative status appends an Error text and skips the user lookup and note
                    // insert, but the folder lookup and audit insert below still run.
                    if(rightsStatus < 0)
                    {
                        buff.append(xmlg.writeValueOf("Error", JTSDBError.getMessage((rightsStatus), con, userDBId)));
                    }
                    else
                    {
                        // The name found here is stored with the note and the audit row; if no
                        // PDBUSER row matches, it stays empty.
                        prestmt = con.prepareStatement("SELECT UserName FROM PDBUSER where UserIndex = ?");
                        prestmt.setInt(1,createdBy);
                        prestmt.execute();
                        rst = prestmt.getResultSet();
                        if(rst.next())
                        {
                            userName = rst.getString("UserName");
                        }
                        prestmt.close();


                    if(processType=='A')
                    {
                    // No column list is given, so the ten values must follow the column order of
                    // PDBObjectNotes.
                    prestmt = con.prepareStatement("INSERT INTO PDBObjectNotes VALUES(?,?,?,?,?,?,?,?,?,?)");
                    prestmt.setString(1,String.valueOf(objectType));
                    prestmt.setInt(2,objectIndex);
                    prestmt.setTimestamp(3,currentDateTime);
                    prestmt.setInt(4,createdBy);
                    prestmt.setString(5,userName);
                    prestmt.setString(6,activityName);
                    prestmt.setString(7,actionName);
                    prestmt.setCharacterStream(8,new StringReader(strNotes),strNotes.length());//stream is passed to store all the characters.
                    prestmt.setString(9,flagXML);
                    prestmt.setString(10,"N");

                    prestmt.execute();
                    prestmt.close();

                    actionId = 667;//For  Note Is Attached To Folder
                    auditTrailComment = "Note is attached to a folder";
                    }

                    // F and D already wrote Status in the rights branch, so it is added here only
                    // for the other types, and its value here is always 0.
                    if(processType != 'F' && processType != 'D')
                        buff.append(xmlg.writeValueOf("Status",String.valueOf(rightsStatus)));

                    }
                    // rst is either the rights result set or the user lookup's result set,
                    // depending on the branch taken; closing an already closed result set has no
                    // effect under JDBC.
                    rst.close();
                    rst = null;


                    String objectName = "";
                    // Only PDBFolder is searched, whatever the ObjectType; if no row matches, the
                    // audit row gets an empty object name.
                    prestmt = con.prepareStatement("SELECT Name FROM PDBFolder where FolderIndex = ?");
                    prestmt.setInt(1,objectIndex);
                    prestmt.execute();
                    ResultSet rstObjName = prestmt.getResultSet();
                    if(rstObjName.next())
                    {
                     objectName = rstObjName.getString(1);
                    }
                    rstObjName.close();
                    prestmt.close();



                    //Audit Trail
                    prestmt = con.prepareStatement("INSERT INTO PDBNewAuditTrail_Table(ActionId,Category,ActiveObjectId,ActiveObjectType,SubsdiaryObjectId,SubsdiaryObjectType,Comment,DATETIME,USERINDEX, UserName,ActiveObjectName,SubsdiaryObjectName,OldValue,NewValue)	VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    // This row is written for every process type, also after a failed rights
                    // check; for example, ProcessType F with a status of -5 still inserts a row
                    // with ActionId -1 and an empty comment.
                    prestmt.setInt(1,actionId);
                    prestmt.setString(2,String.valueOf(objectType));
                    prestmt.setInt(3,objectIndex);
                    prestmt.setString(4,String.valueOf(objectType));
                    prestmt.setInt(5,-1);
                    prestmt.setNull(6,Types.CHAR);
                    prestmt.setString(7,auditTrailComment);
                    prestmt.setTimestamp(8,currentDateTime);
                    prestmt.setInt(9,createdBy);
                    prestmt.setString(10,userName);
                    prestmt.setString(11,objectName);
                    prestmt.setNull(12,Types.CHAR);
                    prestmt.setNull(13,Types.CHAR);
                    prestmt.setNull(14,Types.CHAR);
                    prestmt.execute();
                    prestmt.close();

                    // The reply is closed only when every step succeeded; any exception skips
                    // this, and the finally block throws instead.
                    buff.append(xmlg.closeOutputFile("NGOProcessObjectNotes"));

                }
                catch(SQLException e)
                {
					DatabaseTransactionServer.errorlog.debug("",e);
                    //Get the error description from JTSSQLError when the driver gives no error code.
                    status=-1003;
                    if (e.getErrorCode() == 0)
                    {
                            strError = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+")";
                    }
                    else
                    {
                            strError = e.getMessage();
                    }


                }

                catch(NumberFormatException n)
                {
					DatabaseTransactionServer.errorlog.debug("",n);
                    // NumberFormatException and NullPointerException set no strError, so the
                    // thrown JTSException carries a null message with -1012 or -1001.
                    status = -1012;

                }
                catch(NullPointerException p)
                {
					DatabaseTransactionServer.errorlog.debug("",p);
                    status = -1001;

                }
                catch(Exception e)
                {
					DatabaseTransactionServer.errorlog.debug("",e);
                    status = -1000;
                    strError = e.toString();

                }
                catch(Error e)
                {
					DatabaseTransactionServer.errorlog.debug("",e);
                    status = -1000;
                    strError = e.toString();

                }
                finally
                {

                    // Close failures are swallowed so they cannot replace the status; prestmt may
                    // already be closed, and a second close has no effect under JDBC.
                    try
                    {
                        if ( callstmt != null)
                            callstmt.close();

                        if ( prestmt != null )
                        {
                            prestmt.close();
                            prestmt = null;
                        }
                    }
                    catch(Exception e){}

                    // Throwing from finally skips the return, so callers get either a complete
                    // reply or a JTSException, never a partial reply.
                    if(status!=0)
                    {
                        throw new JTSException(status,strError);
                    }
                }
                return buff.toString();
            }
}
