/*
 * Attaches keywords to one document by calling the database function PRTAddKeywordsToDoc with the
 * user, host, document index, keyword count, group index, joined keywords, a fixed flag and an
 * optional timestamp. The function returns a delimited status string whose first token is the
 * code; a negative code adds an Error element, and four lock-related codes also carry the lock
 * owner and lock message. The work runs in a manual transaction, committed only for a non-negative
 * status. The finally block always calls rollback, closes the statement, and turns any recorded
 * error code into a JTSException.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddKeywordsToDoc extends NGOServerInterface{

    public  String  execute(Connection con, XMLParser sXmlparser, XMLGenerator ngXMLGenerator) throws JTSException {
        
        // iStatus starts at -1, so a missing row or empty status is treated as a failure and
        // rolled back.
        int             iStatus = -1;
        int             iCount      =   0;
        int             errCode     =   0;
        String          status  ="",errString     =null;
        StringBuffer    inputXML    =null;
        PreparedStatement       pstmt       =   null;

        try {
            con.setAutoCommit(false);
            pstmt   =   con.prepareStatement("Select PRTAddKeywordsToDoc(?,?,?,?,?,?,?,?)");

            // A non-numeric UserDBId, DocumentIndex or GroupIndex throws NumberFormatException,
            // reported as -1012.
            pstmt.setInt(1, Integer.parseInt(sXmlparser.getValueOf("UserDBId")));
            pstmt.setString(2, DatabaseTransactionServer.hostName);

            String DocIndex  = sXmlparser.getValueOf("DocumentIndex");
            if(!DocIndex.equals(""))
            {
                pstmt.setInt(3, Integer.parseInt(DocIndex));
            }
            else
            {
                pstmt.setNull(3, Types.INTEGER);
            }

            iCount            =   sXmlparser.getNoOfFields("Keyword");
            if(iCount > 0)
            {
                pstmt.setInt(4, iCount);
            }
            else
            {
                pstmt.setNull(4, Types.INTEGER);
            }

            String grpIndex     = sXmlparser.getValueOf("GroupIndex");
            // Unlike NGOAddKeywords, an empty GroupIndex is sent as NULL rather than 0.
            if (grpIndex.equals(""))
            {
                pstmt.setNull(5, Types.INTEGER);
            }
            else
            {
                pstmt.setInt(5, Integer.parseInt(grpIndex));
            }

            // Each keyword is followed by JTSConstant.Char255, so keywords x and y give x,
            // separator, y, separator; with none, parameter 6 is a NULL CHAR.
            if(iCount > 0)
            {
                inputXML  = new StringBuffer(255);
                inputXML.append(sXmlparser.getFirstValueOf("Keyword")).append(JTSConstant.Char255);
                for(int i=1;i<iCount;i++)
                {
                    inputXML.append(sXmlparser.getNextValueOf("Keyword")).append(JTSConstant.Char255);
                }

                pstmt.setString(6, inputXML.toString());
            }
            else
            {
                pstmt.setNull(6,Types.CHAR);
            }
            // Parameter 7 is always Y here, whereas NGOAddKeywords passes the request's
            // AuthorizationFlag.
            pstmt.setString(7, "Y");

            String CurrentDateTime = sXmlparser.getValueOf("CurrentDateTime");
            if (!CurrentDateTime.equals(""))
                pstmt.setString(8,CurrentDateTime);
            else
                pstmt.setNull(8, Types.CHAR);

            pstmt.execute();
            // The keyword buffer is no longer needed once bound, so it is replaced to hold the
            // response.
            inputXML  = new StringBuffer(500);
            inputXML.append(ngXMLGenerator.createOutputFile("NGOAddKeywordsToDoc"));
            ResultSet rs  = pstmt.getResultSet();

            if((rs !=   null)   &&(rs.next()))
            {
                status   =   rs.getString(1);

                if(!status.equals(""))
                {
                            StringTokenizer st =    new     StringTokenizer(status,JTSConstant.Char255);
                            // The first token of the status is parsed as the status code.
                            iStatus = Integer.parseInt(st.nextToken());
                            inputXML.append(ngXMLGenerator.writeValueOf("Status",iStatus + ""));
                            if (iStatus < 0)
                            {
                                    inputXML.append(ngXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
                            }

                            // These four codes expect two more tokens, the lock owner and the lock
                            // message; if either is missing, StringTokenizer throws
                            // NoSuchElementException, which the generic handler reports as -1000.
                            if(iStatus == -50026 || iStatus == -50021 || iStatus == -50147 || iStatus == -50192)
                            {

                                inputXML.append(ngXMLGenerator.writeValueOf("LockByUser",st.nextToken()));
                                inputXML.append(ngXMLGenerator.writeValueOf("LockMessage",st.nextToken()));
                            }

                }
            }
            // The closing element is written whether or not a status row was found.
            inputXML.append(ngXMLGenerator.closeOutputFile("NGOAddKeywordsToDoc"));

           // iStatus stays -1 when no row or an empty status comes back, so that case rolls back
           // too.
           if(iStatus >= 0)
           {
               con.commit();
           }
           else
           {
               con.rollback();
           }
        }
        catch(SQLException sqlex)
        {
            DatabaseTransactionServer.errorlog.debug("",sqlex);
            errCode         =   -1003;
            errString       =   sqlex.getMessage();
        }
        catch(NumberFormatException nfEx)
        {
            DatabaseTransactionServer.errorlog.debug("",nfEx);
            errCode         =   -1012;
        }
        catch(NullPointerException npEx)
        {
            DatabaseTransactionServer.errorlog.debug("",npEx);
            errCode         =   -1001;
        }
        catch(Exception ex)
        {
            DatabaseTransactionServer.errorlog.debug("",ex);
            errCode         =   -1000;
            errString       =   ex.toString();
        }
        catch(Error er)
        {
            DatabaseTransactionServer.errorlog.debug("",er);
            errCode         =   -1000;
            errString       =   er.toString();
        }
        finally{

            try
            {
                // Rollback runs on every path, including after a commit; once committed there is
                // no pending work, so committed changes stay.
                con.rollback();
                if(pstmt    !=  null)
                {
                    pstmt.close();
                }
            }
            catch(Exception ex)
            {
                DatabaseTransactionServer.errorlog.debug("",ex);
                // A cleanup failure records -1000 without throwing here; the check below then
                // throws it.
                errCode         =   -1000;
                errString       =   ex.toString();
            }
            // Any nonzero code, from the main body or from cleanup, becomes a JTSException in
            // place of the response.
            if(errCode       !=  0)
            {
                throw   new     JTSException(errCode,errString);
            }
        }
        return inputXML.toString();
    }
}
