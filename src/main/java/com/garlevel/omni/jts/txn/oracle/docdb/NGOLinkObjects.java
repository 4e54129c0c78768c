package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The class <code>NGOLinkObjects</code>
 */

public class NGOLinkObjects extends NGOServerInterface {
    /**
     * Function to call the stored procedure PRTLinkObjects to link  objects
     * specified by the given input XML.
     * This input XML has the following input format.
     * User Input XML
     * Entry Details:<br>
     * <LinkObject> .<br>
     * 			<ObjectType> ..</ObjectType> .<br>
     * 			<ObjectIndex> ..</ObjectIndex> .<br>
     * 			<NoteNo> ..</NoteNo> .<br>
     * 			<NoteIndex> ..</NoteIndex> .<br>
     * </LinkObject><br>
     * <br>
     * Repeat the above tag till all the objects to be linked are specified.<br>
     * User Input XML Description:<br>
     *		 ObjectType  : The Objecttype of the  note to be link. <br>
     *		 ObjectIndex : The ObjectIndex of the  note to be link<br>
     *		 NoteNo		 : The Note Number for specific note to be link		
     *				 NoteIndex  : The NoteIndex of the note to be link
     *   <br>
     * @param connObj a reference to the <code>java.sql.Connection</code>
     * object representing the connection between <code>DatabaseTransactionServer</code> and
     * DMS objects database for the logged in user.
     * @param inputParser a reference to the <code>XMLParser</code>
     * object represents the XML contains the tag-value pairs specified
     * in the required format.
     * @param xmlGen  a reference to the <code>XMLGenerator</code>
     * object represents the XML generated as an output .
     * output  XML generate Output XML<br>
     * <br>		<NGOLinkObjects><br>	 
     * 				 Sets Output XML<br>
     *                   <Status> </Status><br>
     *                   <Error></Error><br>	 
     *                  </NGOLinkObjects><br>		 
     *<br>
     * @return the String returned as output containing XML that includes
     * the status of the operation, either indicating success, or indicating failure
     * and the associated error information.
     * @throws JTSException if the operation fails
     */
    public String execute(Connection connObj, XMLParser inputParser, XMLGenerator xmlGen) throws JTSException {
        StringBuffer outputXML = null;
        CallableStatement callableStatement = null;
        int mainCode = 0;
        String subCode = null;
        try {
            int userDbId = Integer.parseInt(inputParser.getValueOf("UserDBId"));
            /*getting NoOf Group*/
            int noOfGroup = inputParser.getNoOfFields("LinkObject");

            StringBuffer strBuff = new StringBuffer();
            // Sequence per entry: NoteIndex,ObjectIndex,ObjectType,NoteNo separated by Char255,
            // each entry terminated by Char252
            String objectIndex = inputParser.getFirstValueOf("ObjectIndex");
            if(noOfGroup > 0)
            {
            strBuff.append(inputParser.getFirstValueOf("NoteIndex")) ;
            strBuff.append(JTSConstant.Char255) ;				
            strBuff.append(objectIndex) ;
            strBuff.append(JTSConstant.Char255) ;
            strBuff.append(inputParser.getFirstValueOf("ObjectType")) ;
            strBuff.append(JTSConstant.Char255) ;
            strBuff.append(inputParser.getFirstValueOf("NoteNo")) ;
            strBuff.append(JTSConstant.Char252) ;
            }

            // Runs noOfGroup-1 times because the first entry was built above. For example, 3
            // groups give the first entry plus 2 iterations. With 0 or 1 groups the loop does not
            // run.
            for(int i = 0; i < noOfGroup-1 ; i++ )
            {
                objectIndex = inputParser.getNextValueOf("ObjectIndex");
                strBuff.append(inputParser.getNextValueOf("NoteIndex")) ;
                strBuff.append(JTSConstant.Char255) ;				
                strBuff.append(objectIndex) ;
                strBuff.append(JTSConstant.Char255) ;
                strBuff.append(inputParser.getNextValueOf("ObjectType")) ;
                strBuff.append(JTSConstant.Char255) ;
                strBuff.append(inputParser.getNextValueOf("NoteNo")) ;
                strBuff.append(JTSConstant.Char252) ;
            }

            callableStatement = connObj.prepareCall("{call " + "PRTLinkObjects(?,?,?,?)}");
            callableStatement.setInt(1,userDbId);
            callableStatement.setString(2,DatabaseTransactionServer.hostName);
            if(strBuff.length() == 0)
                callableStatement.setNull(3,Types.LONGVARCHAR);
            else
                callableStatement.setString(3,strBuff.toString());
            callableStatement.registerOutParameter(4,Types.INTEGER);
            callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(inputParser.getValueOf("CabinetName")));
            // Out parameter 4 is the procedure status. Only a negative value adds an Error element
            // beside Status.
            callableStatement.execute();
            outputXML = new StringBuffer(200);
            outputXML.append(xmlGen.createOutputFile("NGOLinkObjects"));
            // Add the Output XML Parameter through XMLGenerator

            int mainCode1 = callableStatement.getInt(4);
            outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(mainCode1)));
            if(mainCode1 < 0)
                outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(mainCode1, connObj, userDbId))) ;
            outputXML.append(xmlGen.closeOutputFile("NGOLinkObjects"));
            // Closed and set to null here so finally does not close it a second time.
            callableStatement.close();
            callableStatement = null;
        }
        catch(SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("",e);
            mainCode = -1003;
            // Error code 0 means no vendor code, so the sub code is built from SQLState.
            if(e.getErrorCode() == 0)
                subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+ ")";
            else
                subCode = e.getMessage();
        }
        catch(NumberFormatException nfe)
        {
            // This handler is reached when UserDBId does not parse. The exception carries -1012
            // with no sub code.
            mainCode = -1012;
        }
        catch(NullPointerException npex)
        {
            mainCode = -1001;
        }
        catch (Exception ex)
        {
            mainCode = -1000;
            subCode = ex.toString();
        }
        catch (Error err)
        {
            mainCode = -1000;
            subCode = err.toString();
        }
        finally
        {
            try
            {
                if(callableStatement != null)
                    callableStatement.close();
                callableStatement = null;
            }
            catch(Exception e){}
            // The failure is thrown only after the statement is closed, and it replaces any normal
            // return.
            if(mainCode!=0)
                throw new JTSException(mainCode,subCode);
        }
        return outputXML.toString();
    }
}
