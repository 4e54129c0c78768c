/*
 * Registers, looks up or updates the web address and port mapped to a site in ISSiteMap, as chosen
 * by the request's WebProcessid. It first counts the site in ISSite. When the site is absent, the
 * DBMessage function supplies a Site_Not_Found status, and the reply carries that status, its
 * Error text, a null WebAddress and WebPort -1. Otherwise Status is 0 and the reply echoes the
 * stored or supplied address and port. Up to three statements are opened, and finally closes them
 * before any failure is thrown as a JTSException.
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
import java.sql.Statement;

public class NGOISWebProcessForSite extends NGOServerInterface
{
    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
    {
        StringBuffer outputXML = null;

        PreparedStatement pStmt = null;
        Statement stmt1 = null;

        int returnCode = 0;
        int siteid = 0;
        int status = 0;

        String errorReported = null;

        PreparedStatement stmt = null;

        try
        {
            ResultSet rs = null;

            String cabName = parser.getValueOf("CabinetName");

            // Siteid and WebProcessid are parsed as shorts, so a value such as 40000 ends in -1012;
            // WebPort is an int like the ISSiteMap column.
            siteid = Short.parseShort(parser.getValueOf("Siteid"));
            String webAddress = parser.getValueOf("WebAddress");
            int webPort = Integer.parseInt(parser.getValueOf("WebPort"));
            int webprocessid = Short.parseShort(parser.getValueOf("WebProcessid"));

            stmt1 = con.createStatement();
            
            // count(*) always yields one row, so the check below runs whenever the query succeeds.
            // Only a count of 0 leads to the not-found lookup.
            rs = stmt1.executeQuery("Select count(*) From ISSite Where SiteId = " + siteid);

            outputXML = new StringBuffer(500);
            outputXML.append(generator.createOutputFile("NGOISWebProcessForSite"));

            if ((rs != null) && rs.next())
            {
                if (rs.getShort(1) == 0)
                {
                    // DBMessage is asked for the status code for Site_Not_Found. If it returns no
                    // row, status stays 0 and the request goes on as if the site existed.
                    pStmt = con.prepareStatement("Select DBMessage(?)");
                    pStmt.setString(1, "Site_Not_Found");

                    pStmt.execute();

                    rs = pStmt.getResultSet();

                    if ((rs != null) && rs.next())
                    {
                        status = Integer.parseInt(rs.getString(1));
                    }
                }
            }

            outputXML.append(generator.writeValueOf("Status", String.valueOf(status)));

            if (status != 0)
            {
                outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
                // A null address is still written, so a not-found reply carries both WebAddress
                // and WebPort elements, with -1 as the port.
                outputXML.append(generator.writeValueOf("WebAddress", null));
                outputXML.append(generator.writeValueOf("WebPort", String.valueOf(-1)));
            }
            else
            {
                // Value 1 inserts a new mapping and 2 reads the existing one. Any other value,
                // such as 0 or 3, updates the row in place.
                if (webprocessid == 1)
                {
                    // register the web server address
                    stmt = con.prepareStatement("Insert into ISSiteMap values (?,?,?)");
                    stmt.setShort(1, (short) siteid);
                    stmt.setString(2, webAddress);
                    stmt.setInt(3, webPort);
                    stmt.execute();

                    outputXML.append(generator.writeValueOf("WebAddress", webAddress));
                    outputXML.append(generator.writeValueOf("WebPort", String.valueOf(webPort)));
                }
                else if (webprocessid == 2)
                {
                    //retreive the web server address
                    stmt1.close();
                    stmt1 = con.createStatement();
                    rs = stmt1.executeQuery("Select WebAddress,WebPort from ISSiteMap where SiteId =" + siteid);

                    // With no mapping for the site, no WebAddress or WebPort element is written,
                    // while Status still reads 0.
                    if ((rs != null) && rs.next())
                    {
                        outputXML.append(generator.writeValueOf("WebAddress", rs.getString(1)));
                        outputXML.append(generator.writeValueOf("WebPort", String.valueOf(rs.getInt(2))));
                    }
                }
                else
                {
                    // update the web server address
                    stmt = con.prepareStatement("Update ISSiteMap set WebAddress = ?, WebPort =? where SiteId = ?");
                    stmt.setString(1, webAddress);
                    stmt.setInt(2, webPort);
                    stmt.setShort(3, (short) siteid);
                    // An update that matches no row raises no error, so the reply echoes the
                    // supplied address and port even when nothing changed.
                    stmt.execute();

                    outputXML.append(generator.writeValueOf("WebAddress", webAddress));
                    outputXML.append(generator.writeValueOf("WebPort", String.valueOf(webPort)));
                }
            }

            outputXML.append(generator.closeOutputFile("NGOISWebProcessForSite"));
        }
        catch (SQLException sqle)
        {
            // A database error is logged and reported as -1003 with the driver's message.
            ErrorLogger.getError(sqle);

            returnCode = -1003;

            errorReported = sqle.getMessage();
        }
        catch (NumberFormatException nfe)
        {
            ErrorLogger.getError(nfe);

            returnCode = -1012;
        }
        catch (NullPointerException npe)
        {
            ErrorLogger.getError(npe);

            returnCode = -1001;
        }
        catch (Exception e)
        {
            ErrorLogger.getError(e);

            returnCode = -1000;

            errorReported = e.toString();
        }
        catch (Error err)
        {
            ErrorLogger.getError(err);

            returnCode = -1000;

            errorReported = err.toString();
        }
        finally
        {
            try
            {
                if (pStmt != null)
                {
                    pStmt.close();
                    pStmt = null;
                }

                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }

                if (stmt1 != null)
                {
                    stmt1.close();
                    stmt1 = null;
                }
            }
            catch (SQLException e)
            {
                //no action required
            }

            // Throwing from finally means the return below runs only after the whole reply was
            // built.
            if (returnCode != 0)
            {
                throw new JTSException(returnCode, errorReported);
            }
        }

        return outputXML.toString();
    }
}
