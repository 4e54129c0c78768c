/*
 * Adds keywords for a user by calling the database function PRTAddkeywords, then returns the
 * keywords it reports as XML. UserDBId, GroupIndex, Keyword entries and AuthorizationFlag are read
 * from the request, and the keywords are joined into one delimited string for the call. The
 * function's status string holds a code and, on success, the name of a result table; that table is
 * read into a Keywords list and then dropped. All of this runs in one manual transaction,
 * committed only for a non-negative status. Any exception is mapped to a numeric code and rethrown
 * as JTSException after rollback and statement close.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddKeywords extends NGOServerInterface{

    public String execute(Connection con,XMLParser sXMLParser,XMLGenerator ngXMLGenerator) throws JTSException {

        // iCount first carries the group index sent to the function, and is later reset to count
        // the returned keyword rows.
        int             mInputParamValue    =   0,iCount    =   -1,noOfKeyWords        =   0,errCode   =   0;
        String          userDBId            =   "",errString    =   null;
        StringBuffer    inputXML            =   null;
        PreparedStatement       pstmt       =   null;

        try {
            userDBId        =   sXMLParser.getValueOf("UserDBId");

            // A missing or non-numeric UserDBId throws NumberFormatException here, which is
            // reported below as -1012.
            mInputParamValue    =   Integer.parseInt(userDBId);
            String groupIndex = sXMLParser.getValueOf("GroupIndex");

            // An empty GroupIndex is sent as 0 rather than SQL NULL; NGOAddKeywordsToDoc sends
            // NULL for the same case.
            if(groupIndex.equals(""))
            {
                iCount = 0;
            }
            else
            {
                iCount = Integer.parseInt(groupIndex.trim());
            }

            noOfKeyWords    =   sXMLParser.getNoOfFields("Keyword");

            inputXML        =   new     StringBuffer(255);

            // Every keyword, the last included, is followed by JTSConstant.Char255, so keywords a
            // and b give a, separator, b, separator; with no keywords the buffer stays empty and
            // parameter 5 becomes NULL.
            if(noOfKeyWords >   0)
            {
                inputXML.append(sXMLParser.getFirstValueOf("Keyword")).append(JTSConstant.Char255);
                for (int i = 1; i < noOfKeyWords; i++)
                {
                    inputXML.append(sXMLParser.getNextValueOf("Keyword")).append(JTSConstant.Char255);
                }
            }

            // Autocommit is off so the function's changes and the later DROP TABLE are committed
            // or rolled back together; the finally block uses this flag to decide whether to roll
            // back.
            con.setAutoCommit(false);
            pstmt   =   con.prepareStatement("select PRTAddkeywords(?,?,?,?,?,?)");

            pstmt.setInt(1, mInputParamValue);
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            // Zero keywords is passed as a NULL count rather than 0.
            if(noOfKeyWords >   0)
            {
                pstmt.setInt(3, noOfKeyWords);
            }
            else
            {
                pstmt.setNull(3,    Types.INTEGER);
            }
            pstmt.setInt(4, iCount);
            if(inputXML.length() <= 0)
            {
                pstmt.setNull(5, Types.LONGVARCHAR);
            }
            else
            {
                pstmt.setString(5, inputXML.toString());
            }

            String AuthorizationFlag    =   sXMLParser.getValueOf("AuthorizationFlag");
            // An empty AuthorizationFlag is sent as a NULL CHAR.
            if(!(AuthorizationFlag.equals("")))
            {
                pstmt.setString(6, AuthorizationFlag);
            }
            else
            {
                pstmt.setNull(6, Types.CHAR);
            }

            pstmt.execute();
            int iStatus = -1;
            ResultSet rs  = pstmt.getResultSet();

            // The buffer is replaced here; it now collects the response instead of the keyword
            // list.
            inputXML  = new StringBuffer(500);

            inputXML.append(ngXMLGenerator.createOutputFile("NGOAddKeywords"));

            // If no row comes back, iStatus keeps its initial -1 and only the empty response
            // envelope is built.
            if((rs !=   null)   &&(rs.next()))
            {
                String  status      =   rs.getString(1);

                if(!status.equals(""))
                {
                    // The first token of the status string is the status code and, on success, the
                    // second is the result table name.
                    StringTokenizer st =    new     StringTokenizer(status,JTSConstant.Char255);

                    // The token is trimmed before parsing and assigned to iStatus in the same
                    // step, so a status token of " 0" gives 0.
                    inputXML.append(ngXMLGenerator.writeValueOf("Status",(iStatus = Integer.parseInt(st.nextToken().trim())) + ""));

                    // A negative code gets its message from JTSDBError, and no keyword list is
                    // written.
                    if (iStatus < 0)
                    {
                        inputXML.append(ngXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
                    }
                    else
                    {
                        // the status is followed by the name of a result table, which is read and then dropped
                        String  tablename       =   st.nextToken();
                        String  query           =   " SELECT * FROM " + tablename;
                        Statement   smt         =   con.createStatement();
                        // The try/finally closes the statement even when the SELECT or the DROP
                        // throws.
                        try
                        {
                        ResultSet   insQuery    =   smt.executeQuery(query);
                        iCount =        0;

                        inputXML.append("<Keywords>\n");

                        while(insQuery.next())
                        {
                            inputXML.append("<Keyword>\n");

                            inputXML.append(ngXMLGenerator.writeValueOf("KeywordIndex"          ,insQuery.getString(1)));
                            inputXML.append(ngXMLGenerator.writeValueOf("GroupId"               ,insQuery.getString(2)));
                            String  keywordValue    =   insQuery.getString(3);
                            // wasNull applies to the column just read, so a NULL value writes null
                            // instead of calling trim on a null string.
                            inputXML.append(ngXMLGenerator.writeValueOf("KeywordValue"          ,insQuery.wasNull()?null:keywordValue.trim()));
                            String  authFlag        =   insQuery.getString(4);
                            inputXML.append(ngXMLGenerator.writeValueOf("AuthorizationFlag"     ,insQuery.wasNull()?null:authFlag.trim()));

                            inputXML.append("</Keyword>\n");

                            iCount++;
                        }

                        inputXML.append("</Keywords>\n");

                        // NoOfKeywords is the number of rows read from the result table, not the
                        // number of keywords sent.
                        inputXML.append(ngXMLGenerator.writeValueOf("NoOfKeywords", iCount + ""));

                        insQuery.close();

                        // The drop runs inside the same transaction, so a later rollback also
                        // undoes it.
                        query   =   " DROP TABLE  " + tablename;
                        smt.execute(query);
                        }
                        finally
                        {
                        smt.close();
                        }
                    }
                }
            }

            inputXML.append(ngXMLGenerator.closeOutputFile("NGOAddKeywords"));

            // iStatus stays -1 when no row or an empty status comes back, so that case rolls
            // back just like a negative status.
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
            // SQL failures map to -1003 and keep the driver's message as the error text.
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
            errCode         =   -1000;
            errString       =   ex.toString();
        }
        catch(Error er)
        {
            errCode         =   -1000;
            errString       =   er.toString();
        }
        finally
        {
            try
            {
                // Rollback runs only after an exception and while autocommit is still off; the
                // normal path has already committed or rolled back.
                if(errCode       !=  0   &&  !con.getAutoCommit())
                {
                    con.rollback();
                }
                if(pstmt    !=  null)
                {
                    pstmt.close();
                }
            }
            catch(Exception ex)
            {
                // A failure during cleanup replaces any earlier error code with -1001 and is
                // thrown at once.
                errCode         =   -1001;
                errString       =   ex.toString();
                throw   new     JTSException(errCode,errString);
            }
            if(errCode       !=  0)
            {
                throw   new     JTSException(errCode,errString);
            }
        }
        // Reached only when errCode is 0, since every error path throws in the finally block.
        return inputXML.toString();
    }
}
