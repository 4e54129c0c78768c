/*
 * Salvages one document by calling the DBSalvageDoc database function with the request's volume
 * and document indexes, then wraps the returned status in an XML reply. The call runs with
 * auto-commit off. Status zero commits; any other status rolls back and adds an Error element from
 * JTSDBError. Exceptions become JTSException codes thrown from finally, so the method either
 * returns the full reply or throws.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISSalvageDoc extends NGOServerInterface
{
    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
    {
        StringBuffer outputXML = null;

        PreparedStatement pStmt = null;

        int returnCode = 0;
        int status = 0;
        int volIndex = 0;
        int docIndex = 0;

        String errMessage = null;

        try
        {
            String cabName = parser.getValueOf("CabinetName");

            // VolumeIndex goes through Short.parseShort even though volIndex is an int, so a value
            // such as 40000 throws NumberFormatException and ends as -1012.
            volIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));

            docIndex = Integer.parseInt(parser.getValueOf("DocumentIndex"));

            String statusStr = null;

            ResultSet rs = null;

            // Auto-commit is off so the function's changes stay pending until the status below
            // picks commit or rollback.
            con.setAutoCommit(false);

            pStmt = con.prepareStatement("Select DBSalvageDoc(?,?)");
            pStmt.setShort(1, (short) volIndex);
            pStmt.setInt(2, docIndex);

            pStmt.execute();

            rs = pStmt.getResultSet();

            if ((rs != null) && rs.next())
            {
                statusStr = rs.getString(1);
            }

            outputXML = new StringBuffer(500);
            outputXML.append(generator.createOutputFile("NGOISSalvageDoc"));

            // If the function returned no row, statusStr is still null and this call throws
            // NullPointerException, reported as -1001. An empty string writes no Status and makes
            // no commit or rollback.
            if (!statusStr.equals(""))
            {
                status = Integer.parseInt(statusStr.trim());

                outputXML.append(generator.writeValueOf("Status", String.valueOf(status)));

                if (status != 0)
                {
                    outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));

                    con.rollback();
                }
                else
                {
                    con.commit();
                }
            }
            outputXML.append(generator.closeOutputFile("NGOISSalvageDoc"));
        }
        catch (SQLException sqle)
        {
            // -1003 marks a database failure. If the rollback also fails, the code becomes -1000
            // and the message becomes the full exception text.
            returnCode = -1003;

            errMessage = sqle.getMessage();

            try
            {
                con.rollback();
            }
            catch (Exception e)
            {
                com.garlevel.omni.jts.txn.ErrorLogger.getError(e);
                returnCode = -1000;

                errMessage = sqle.toString();
            }
        }
        catch (NumberFormatException nfe)
        {
            com.garlevel.omni.jts.txn.ErrorLogger.getError(nfe);
            returnCode = -1012;
        }
        catch (NullPointerException npe)
        {
            returnCode = -1001;
        }
        catch (Exception e)
        {
            returnCode = -1000;

            errMessage = e.toString();
        }
        catch (Error err)
        {
            returnCode = -1000;

            errMessage = err.toString();
        }
        finally
        {
            if (pStmt != null)
            {
                try
                {
                    pStmt.close();
                    pStmt = null;
                }
                catch (SQLException ignore)
                {}
            }

            if (returnCode != 0)
            {
                throw new JTSException(returnCode, errMessage);
            }
        }

        return outputXML.toString();
    }
}
