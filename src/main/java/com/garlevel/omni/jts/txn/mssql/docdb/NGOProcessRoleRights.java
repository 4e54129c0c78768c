/*
 * Runs a role-rights request. It reads the user and role indexes, packs every RoleACL element
 * inside RoleACLs into one delimited string, and calls PRTProcessRoleRights with these values and
 * this server's host name. The first result of the call carries a status. A negative status
 * becomes an Error element; otherwise the next two results are written out as added rights (object
 * and role index) and failed rights (plus a status code), in that order. Every caught failure is
 * mapped to a numeric code and thrown as a JTSException from the finally block.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**<p>The class <code> NGOProcessRoleRights </code> processes role to object
 * rights in the database through the PRTProcessRoleRights procedure.</p>
 *
 * @see NGOServerInterface
 */
public class NGOProcessRoleRights extends NGOServerInterface
{
    /**<p>The method <code> execute() </code> executes the input request. It
     * passes the role ACLs of the input to PRTProcessRoleRights and reports the
     * added and the failed role rights.</p>
     *
     * @param connectionObj <code> Connection </code>
     * @param inputParser <code> XMLParser </code>
     * @param outGenerator <code> XMLGenerator </code>
     * @return String stores the generated XML.
     * @throws JTSException
     */
	public String execute(Connection connectionObj,XMLParser inputParser,XMLGenerator outGenerator) throws JTSException
    {
        // errorCode stays 0 on success; each catch sets it, and the finally block then throws, so
        // the return at the end is reached only when nothing was caught.
        int errorCode=0,status=0,userDBId,roleIndex,fieldIndex=0,noOfFields;
        String cabinetName;
        String errorString=null;
        CallableStatement proProcessRoleAuthCStmt=null;
        ResultSet proProcAuthRSet=null;
        StringBuffer outputXMLBuffer=null;
        StringBuffer roleACLInfoBuffer = null;
        // startIndex and endIndex bound the RoleACLs element of the input; roleACLstartIndex and
        // roleACLEndIndex bound one RoleACL inside it.
        int startIndex = 0,endIndex = 0,roleACLstartIndex,roleACLEndIndex;
        String objectType,rights;
		int objectIndex=0;

        try
        {
            // A missing or non-numeric UserDBId or RoleIndex raises NumberFormatException, which
            // is reported as -1012 with no message.
            userDBId=Integer.parseInt(inputParser.getValueOf("UserDBId"));
			roleIndex=Integer.parseInt(inputParser.getValueOf("RoleIndex"));


            // The parameters are user id, host name, role index and the packed ACL list, which is
            // bound either as a character stream or as NULL.
            proProcessRoleAuthCStmt=connectionObj.prepareCall("exec PRTProcessRoleRights ?,?,?,?");
            proProcessRoleAuthCStmt.setInt(1,userDBId);
            proProcessRoleAuthCStmt.setString(2,DatabaseTransactionServer.hostName);
            proProcessRoleAuthCStmt.setInt(3,roleIndex);


            //Appending roleACLs into a delimited input string.
            startIndex = 0;
            endIndex = 0;
            // Scoping the searches to the RoleACLs block means RoleACL elements elsewhere in the
            // input are neither counted nor read.
            startIndex=inputParser.getStartIndex("RoleACLs",startIndex,endIndex);
            endIndex = inputParser.getEndIndex("RoleACLs",startIndex,endIndex);
            noOfFields = inputParser.getNoOfFields("RoleACL",startIndex,endIndex);

			if(noOfFields>0)
            {
                roleACLInfoBuffer = new StringBuffer(250);

                // Each pass searches from startIndex, and startIndex is then moved to the end of
                // the RoleACL just read, so the next pass finds the following element.
                for(int i=0;i<noOfFields;i++)
                {
                    roleACLstartIndex = inputParser.getStartIndex("RoleACL",startIndex,endIndex);
                    roleACLEndIndex = inputParser.getEndIndex("RoleACL",roleACLstartIndex,endIndex);

                    objectType = inputParser.getValueOf("ObjectType",roleACLstartIndex,roleACLEndIndex).trim().toUpperCase();
                    objectIndex = Integer.parseInt(inputParser.getValueOf("ObjectIndex",roleACLstartIndex,roleACLEndIndex));
                    rights = inputParser.getValueOf("Rights",roleACLstartIndex,roleACLEndIndex);

                    // Each ACL is written as type, Char255, index, Char255, rights, Char252; for
                    // example, type T, index 12 and rights R give T, Char255, 12, Char255, R,
                    // Char252, and a second ACL follows directly after.
                    roleACLInfoBuffer.append(objectType);
					roleACLInfoBuffer.append(JTSConstant.Char255); // Char(255)
                    roleACLInfoBuffer.append(objectIndex);
                    roleACLInfoBuffer.append(JTSConstant.Char255); // Char(255)
                    roleACLInfoBuffer.append(rights);
					roleACLInfoBuffer.append(JTSConstant.Char252); // Char(252)

                    startIndex = roleACLEndIndex;
                }// end of for loop

                // With no RoleACL elements, the else branch binds parameter 4 as a NULL
                // LONGVARCHAR instead of an empty stream.
                proProcessRoleAuthCStmt.setCharacterStream(4,new StringReader(roleACLInfoBuffer.toString()),roleACLInfoBuffer.toString().length());

            }// end of if block
            else
                proProcessRoleAuthCStmt.setNull(4,Types.LONGVARCHAR);

    		cabinetName = inputParser.getValueOf("CabinetName");
			// The query timeout is looked up per cabinet, so each cabinet named in the input can
			// have its own limit.
			int queryTimeOut = ServerProperty.getReference().getQueryTimeout(cabinetName);
			proProcessRoleAuthCStmt.setQueryTimeout(queryTimeOut);

            proProcessRoleAuthCStmt.execute();

            // Column 1 of the first row of the first result is the status; if there is no result
            // or no row, status stays 0.
            proProcAuthRSet= proProcessRoleAuthCStmt.getResultSet();

            if (proProcAuthRSet != null)
            {
                if(proProcAuthRSet.next())
                    status = proProcAuthRSet.getInt(1);

				proProcAuthRSet.close();
			}

            outputXMLBuffer = new StringBuffer(500);
            outputXMLBuffer.append(outGenerator.createOutputFile("NGOProcessRoleRights"));
            outputXMLBuffer.append(outGenerator.writeValueOf("Status",String.valueOf(status)));

            // For a negative status, only the Error message from JTSDBError is added, and the
            // added and failed lists are not read.
            if ( status < 0 )
                outputXMLBuffer.append(outGenerator.writeValueOf("Error", JTSDBError.getMessage(status,connectionObj,userDBId)));
            else
            {
				// getMoreResults closes the current result and moves to the next one; it returns
				// false when the next is not a result set, in which case that section is skipped.
				if(proProcessRoleAuthCStmt.getMoreResults())
				{
					proProcAuthRSet = proProcessRoleAuthCStmt.getResultSet();

					if (proProcAuthRSet != null)
					{
						outputXMLBuffer.append("<AddedRoleRights>\n");

						while (proProcAuthRSet.next())
						{
							outputXMLBuffer.append("<AddedRoleRight>");
							fieldIndex =1;
							//ObjectIndex
							String value = proProcAuthRSet.getString(fieldIndex++);
							// wasNull is checked after getString, so a NULL column is written as
							// null instead of calling trim on null.
							outputXMLBuffer.append(outGenerator.writeValueOf("ObjectIndex",proProcAuthRSet.wasNull()? null : value.trim()));
							//RoleIndex
							value = proProcAuthRSet.getString(fieldIndex++);
							outputXMLBuffer.append(outGenerator.writeValueOf("RoleIndex",proProcAuthRSet.wasNull()? null : value.trim()));
							outputXMLBuffer.append("</AddedRoleRight>\n");
						} // end of while block

						outputXMLBuffer.append("</AddedRoleRights>\n");
						proProcAuthRSet.close();
					} // end of if block (procedure resultset.)

				}//end of method getMoreResult()

				// The third result lists failed rights, with a StatusCode column after the object
				// and role index.
				if(proProcessRoleAuthCStmt.getMoreResults())
				{
					proProcAuthRSet = proProcessRoleAuthCStmt.getResultSet();

					if (proProcAuthRSet != null)
					{
						outputXMLBuffer.append("<FailedRoleRights>\n");

						while (proProcAuthRSet.next())
						{
							outputXMLBuffer.append("<FailedRoleRight>");
							fieldIndex =1;
							//ObjectIndex
							String value = proProcAuthRSet.getString(fieldIndex++);
							outputXMLBuffer.append(outGenerator.writeValueOf("ObjectIndex",proProcAuthRSet.wasNull()? null : value.trim()));
							//RoleIndex
							value = proProcAuthRSet.getString(fieldIndex++);
							outputXMLBuffer.append(outGenerator.writeValueOf("RoleIndex",proProcAuthRSet.wasNull()? null : value.trim()));
							//StatusCode
							value = proProcAuthRSet.getString(fieldIndex++);
							outputXMLBuffer.append(outGenerator.writeValueOf("StatusCode",proProcAuthRSet.wasNull()? null : value.trim()));
							outputXMLBuffer.append("</FailedRoleRight>\n");
						} // end of while block

						outputXMLBuffer.append("</FailedRoleRights>\n");
						proProcAuthRSet.close();
					} // end of if block (procedure resultset.)
				}//end of method getMoreResult()
            }
			outputXMLBuffer.append(outGenerator.closeOutputFile("NGOProcessRoleRights"));
			errorString = null;
			// Closing here and again in finally is harmless, because JDBC close on an already
			// closed object does nothing.
			if(proProcAuthRSet != null)
				proProcAuthRSet.close();
			if(proProcessRoleAuthCStmt!=null)
				proProcessRoleAuthCStmt.close();
        } // end of try block.
        catch(SQLException sqlExcep)
        {
            DatabaseTransactionServer.errorlog.debug("",sqlExcep);
            errorCode=-1003;
            // An error code of 0 means the driver gave no vendor code, so the message is built
            // from the SQLState through JTSSQLError instead.
            if(sqlExcep.getErrorCode()==0)
				errorString=new JTSSQLError(sqlExcep.getSQLState()).getMessage()+"(SQL State : "+sqlExcep.getSQLState()+")";
			else
				errorString = sqlExcep.getMessage();
        }

        catch(NumberFormatException conversionExcep)
        {
            DatabaseTransactionServer.errorlog.debug("",conversionExcep);
            // Conversion errors leave errorString null, so the thrown JTSException carries only
            // the code.
            errorCode=-1012;
        }
        catch(NullPointerException exception)
        {
			DatabaseTransactionServer.errorlog.debug("",exception);
			errorCode=-1001;
        }
        catch(Exception exception)
        {
			DatabaseTransactionServer.errorlog.debug("",exception);
			errorCode=-1000;
            errorString=exception.toString();
        }
        catch(Error error)
        {
            DatabaseTransactionServer.errorlog.debug("",error);
            errorCode=-1000;
            errorString=error.toString();
        }
        finally
        {
            try
            {
				// Errors during cleanup are swallowed so that they cannot replace the error code
				// recorded by the catches.
				if(proProcAuthRSet != null)
					proProcAuthRSet.close();
				if(proProcessRoleAuthCStmt!=null)
					proProcessRoleAuthCStmt.close();
            }
            catch(Exception exception)
            {
            }

            // Throwing from finally ends the method here, so the return below is never reached
            // with a null buffer.
            if(errorCode!=0)
                throw new JTSException(errorCode,errorString);
        } // end of finally block.

        return outputXMLBuffer.toString();
    } // end of execute method.
} // end of NGOProcessRoleRights
