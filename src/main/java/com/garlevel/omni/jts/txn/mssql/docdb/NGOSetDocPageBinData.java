/*
 * Stores binary annotation data for one page of one document version through the stored procedure
 * PRTSetDocPageBinData and returns its outcome as XML. The document index, page number and version
 * are parsed from the request. The annotation text is encoded to bytes and streamed as the sixth
 * parameter. The first column of the first result row is reported as Status, or as an Error
 * element when negative. Exceptions map to numeric codes, and the finally block closes the call
 * and either throws JTSException or returns the text.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOSetDocPageBinData extends NGOServerInterface 
{
    public NGOSetDocPageBinData() 
    {
            
    }

    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException 
    {
        StringBuffer out = null;
        CallableStatement upLock = null;
        String message = null;
        int error = 0; 
        try 
        {

                       // Inputs
                       
                       int iUserDefId = Integer.parseInt(parser.getValueOf("UserDBId"));
                       // Non-integer DocumentIndex or PageNo values throw NumberFormatException,
                       // mapped to -1012.
                       int DocId = Integer.parseInt(parser.getValueOf("DocumentIndex"));
                       int PageNumber = Integer.parseInt(parser.getValueOf("PageNo"));
                                      


                       String sVersionDec = null;
                       String sVersionReadLen = null;
                       BigDecimal Ver;
                       sVersionDec = parser.getValueOf("VersionNo");
                       // keep one digit after the decimal point
                       sVersionReadLen = sVersionDec.indexOf('.') < 0 ? sVersionDec : sVersionDec.substring(0,Math.min(sVersionDec.length(),sVersionDec.indexOf('.') + 2));
                       // Text that is not a decimal number makes BigDecimal throw
                       // NumberFormatException, giving error -1012.
                       Ver = new BigDecimal(sVersionReadLen);
                       
                       String binData = parser.getValueOf("AnnotationData","Binary");
                       byte[] binDataArray = new byte[binData.length()];

                       // The bytes come from the server's configured charset, so the stream length
                       // below is a byte count, which can exceed the character count for
                       // multi-byte characters.
                       binDataArray = binData.getBytes(DatabaseTransactionServer.charSet);
            


                       upLock = con.prepareCall("exec PRTSetDocPageBinData ?,?,?,?,?,?");
                       // Parameters 
                       upLock.setInt(1,iUserDefId);
                       upLock.setString(2,DatabaseTransactionServer.hostName);

                       upLock.setInt(3,DocId);
                       upLock.setInt(4,PageNumber);
                       upLock.setBigDecimal(5,Ver);

                       // The exact byte length is passed with the stream so the driver reads the
                       // whole array.
                       upLock.setBinaryStream(6,new ByteArrayInputStream(binDataArray), binDataArray.length);
        
                       // The timeout is looked up per cabinet through ServerProperty.
                       upLock.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
                       upLock.execute();
                       out = new StringBuffer(500);
                       out.append(generator.createOutputFile("NGOSetDocPageBinData"));                       
                       ResultSet resultSet = null;
                       resultSet= upLock.getResultSet();
                       int status = 0; 
                       // A missing or empty result set leaves status 0, which is reported as
                       // success.
                       if(resultSet!=null && resultSet.next())
                               status = resultSet.getInt(1); 
                       if(status>=0) {
                           out.append(generator.writeValueOf("Status",String.valueOf(status)));
                       }
                       else {
                       // A negative status writes only JTSDBError's message for that code, with no
                       // Status element.
                       out.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,iUserDefId)));            
                       }             
                       out.append(generator.closeOutputFile("NGOSetDocPageBinData"));                           
                       // After closing, upLock is nulled so the finally block skips it.
                       upLock.close();
                       upLock =null;
         }
         catch(SQLException sqlex) 
         {
                 DatabaseTransactionServer.errorlog.debug("",sqlex);
                 error = -1003;
                 // With error code 0, a message is built only for SQL state 08S01. Other states
                 // leave message null.
                 if(sqlex.getErrorCode()==0)
                 {
                         if(sqlex.getSQLState().equalsIgnoreCase("08S01"))
                         {
                                 JTSSQLError errObj = new JTSSQLError(sqlex.getSQLState());
                                 message = errObj.getMessage() + "(SQL State : " + sqlex.getSQLState() + ")";
                         }
                 }
                 else
                         message = sqlex.getMessage();
         }
         catch(NumberFormatException numex)
         {
                 DatabaseTransactionServer.errorlog.debug("",numex);
                 error = -1012;
         }
         catch(NullPointerException e) 
         {
                 DatabaseTransactionServer.errorlog.debug("",e);
                 error = -1001;
         } 
         catch(Exception e) 
         {
                 DatabaseTransactionServer.errorlog.debug("",e);
                 error = -1000;
                 message = e.toString();
         }
         catch(Error e) 
         {
                 error = -1000;
                 message = e.toString();
         }
         finally
         {
            
                 // Close failures are ignored so they cannot mask the error code already set.
                 try 
                 {
                         if(upLock!=null)
                         {
                                 upLock.close();
                                 upLock = null;
                         }
                 }
                 catch(Exception e) 
                 {
                 }
                 // A non-zero error code replaces the result with a JTSException carrying the
                 // mapped code and message.
                 if(error!=0) {
                     throw new JTSException(error,message);
                 }
 
                 return out.toString();
    }
}
}
