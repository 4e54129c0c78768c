/*
 * Handles one request to add, delete or modify a registered service row in PDBRegisteredService,
 * and returns an XML reply that carries a Status and, for add and modify, the stored service
 * joined with its service type. The request's UserDBId is checked first, then ProcessType, then
 * the nested ServiceInfo XML is parsed into local values in which blank strings and -1 or 0 stand
 * for "not given". Each branch runs its lookups and its write on one connection with auto-commit
 * off, and commits or rolls back explicitly. Rule failures return a reply whose Status is a
 * negative errorId. Runtime failures are turned into a JTSException in the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class NGOProcessServices extends NGOServerInterface {
    @Override
    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
        // Reply buffer that every path appends to. It is opened by createOutputFile, and each
        // return closes it with closeOutputFile.
        StringBuffer outputXML = null;

        CallableStatement cs = null;
        PreparedStatement pstmt = null;

        ResultSet rs = null;

        // errorCode is nonzero only when an exception was caught, and then the finally block
        // throws. errorId is the business status written into the reply instead.
        int errorCode = 0;
        String errorMsg = null;

        // Remembers the connection's auto-commit setting on entry, so that the finally block can
        // switch it back on.
        boolean autoCommit = false;

        /*
         * Variables required for parser xml
         */

        char processType = 'X';

        int userDBId = 0;
        // Filled from the user check and used for the group lookup. It stays -1 when UserDBId is
        // blank.
        int userIndex = -1;

        int errorId = 0;

        String query = null;

        int serviceId = -1;
        String serviceName = null;
        int serviceType = -1;
        String description = null;
        String schedulerLoc = null;
        String schedulerName = null;
        String startTime = null;
        double duration = -1;
        String cronExpression = null;
        Timestamp lastExecutionTime = null;
        String serviceStatus = null;
        String serviceData = null;

        String s_ProcessType = null;
        String s_ServiceId = null;

        try {
            // Auto-commit is turned off so that the lookups and the write in each branch form one
            // transaction, ended by the explicit commit or rollback calls below.
            autoCommit = con.getAutoCommit();
            if (autoCommit) {
                con.setAutoCommit(false);
            }

            outputXML = new StringBuffer(100);
            outputXML.append(generator.createOutputFile("NGOProcessServices"));

            // Validate the calling user and require membership in group 2
            String s_UserDBId = parser.getValueOf("UserDBId");
            // A blank UserDBId skips the user and group checks entirely, and processing goes on
            // with userDBId 0.
            if (!s_UserDBId.trim().equals("")) {
                userDBId = Integer.parseInt(s_UserDBId);
                // PRTCheckUser1 returns one string split by JTSConstant.Char255. The first token
                // is a status and the second the user index. For example, tokens "0" and "5" give
                // errorId 0 and userIndex 5. If the status is not negative and there is no second
                // token, nextToken throws, which ends in the generic -1000 handler.
                query = "SELECT PRTCheckUser1(?,?)";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, userDBId);
                pstmt.setString(2, DatabaseTransactionServer.hostName);
                pstmt.execute();
                rs = pstmt.getResultSet();
                if (rs != null && rs.next()) {
                    String checkResult = rs.getString(1);
                    StringTokenizer tokenizer = new StringTokenizer(checkResult, JTSConstant.Char255);
                    if (tokenizer.hasMoreTokens()) {
                        errorId = Integer.parseInt(tokenizer.nextToken().trim());
                    }
                    if (errorId >= 0) {
                        userIndex = Integer.parseInt(tokenizer.nextToken().trim());
                    }
                }
                // A negative status from the check, or no row at all (errorId stays 0 only if a
                // row came back), decides this early return. The message is looked up with the
                // connection and user id.
                if (errorId < 0) {
                    con.rollback();

                    outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                    outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId, con, userDBId)));
                    outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                    return outputXML.toString();
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                // The user found above must belong to group 2. If the query yields no row, -50012
                // is reported.
                query = "SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, userIndex);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (!rs.next()) {
                        errorId = -50012;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId, con, userDBId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            }

            s_ProcessType = parser.getValueOf("ProcessType");
            // Only the first character of the upper-cased ProcessType counts. For example, "add"
            // gives 'A' and "delete" gives 'D'. 'A' inserts, 'D' deletes and 'M' updates.
            s_ProcessType = s_ProcessType.trim().toUpperCase();
            if (!s_ProcessType.equals("")) {
                processType = s_ProcessType.charAt(0);
            }
            if ((processType != 'A') && (processType != 'M') && (processType != 'D')) {
                // Invalid Parameter : ProcessType
                errorId = -50074;
                con.rollback();

                outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                return outputXML.toString();
            }

            String s_ServiceInfo = parser.getValueOf("ServiceInfo");
            // ServiceInfo is itself an XML string, read with its own parser. All service fields
            // below come from it.
            XMLParser xml_ServiceInfo = new XMLParser(s_ServiceInfo);

            s_ServiceId = xml_ServiceInfo.getValueOf("ServiceId");
            // An empty ServiceId becomes 0. For 'A' it is replaced by the sequence value. For 'D'
            // and 'M' the lookup runs on ServiceId 0.
            if (s_ServiceId.equals("")) {
                s_ServiceId = "0";
            }
            serviceId = Integer.parseInt(s_ServiceId);
            serviceName = xml_ServiceInfo.getValueOf("ServiceName");
            String s_ServiceType = xml_ServiceInfo.getValueOf("ServiceType");
            // Empty or Char255 both map to 0, which means "type not given". Add rejects 0, and
            // modify replaces it with the stored type.
            if (s_ServiceType.equals("")) {
                s_ServiceType = "0";
            }
            if (s_ServiceType.equals(JTSConstant.Char255)) {
                s_ServiceType = "0";
            }
            serviceType = Integer.parseInt(s_ServiceType);
            description = xml_ServiceInfo.getValueOf("ServiceDescription");
            schedulerLoc = xml_ServiceInfo.getValueOf("SchedulerLoc");
            schedulerName = xml_ServiceInfo.getValueOf("SchedulerName");
            startTime = xml_ServiceInfo.getValueOf("StartTime");
            String s_Duration = xml_ServiceInfo.getValueOf("Duration");
            // -1 marks "duration not given". For example, Duration "" becomes -1.0, which add
            // rejects and modify replaces with the stored column value.
            if (s_Duration.equals("")) {
                s_Duration = "-1.0";
            }
            if (s_Duration.equals(JTSConstant.Char255)) {
                s_Duration = "-1.0";
            }
            duration = Double.parseDouble(s_Duration);
            cronExpression = xml_ServiceInfo.getValueOf("CronExpression");
            String s_LastExecutionTime = xml_ServiceInfo.getValueOf("LastExecutionTime");
            // Empty, Char255 and Char22 all leave the timestamp null. Any other text must match
            // "yyyy-MM-dd HH:mm:ss", or else the ParseException reaches the generic handler as
            // -1000.
            if (s_LastExecutionTime.equals("") || s_LastExecutionTime.equals(JTSConstant.Char255) || s_LastExecutionTime.equals(JTSConstant.Char22)) {
                lastExecutionTime = null;
            } else {
                lastExecutionTime = new Timestamp((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(s_LastExecutionTime).getTime());
            }
            serviceStatus = xml_ServiceInfo.getValueOf("ServiceStatus");
            serviceData = xml_ServiceInfo.getValueOf("ServiceData");

            if (processType == 'A') {
                // For add, name, a nonzero type, scheduler location and name, start time, duration
                // and cron expression are all required. Description, status, data and last
                // execution time may be empty.
                if ((serviceName.trim().equals("")) || (serviceType == 0) || (schedulerLoc.trim().equals(""))
                        || (schedulerName.trim().equals("")) || (startTime.trim().equals("")) || (duration == -1)
                        || (cronExpression.trim().equals(""))) {
                    // Invalid Parameter Passed to AddService()
                    errorId = -50074;
                    con.rollback();

                    outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                    outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                    outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                    return outputXML.toString();
                }

                // Service names must be unique. An existing row with the same name is reported as
                // -50245 before anything is written.
                query = "SELECT 1 FROM PDBRegisteredService WHERE Name = ?";
                pstmt = con.prepareStatement(query);
                pstmt.setString(1, serviceName);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        // Duplicate Record
                        errorId = -50245;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                // The service type must exist in PDBServiceType, or else -50244 is returned.
                query = "SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, serviceType);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (!rs.next()) {
                        // Invalid Service Type
                        errorId = -50244;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));
                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                // The new id comes from the ServiceId sequence. If no row is returned, serviceId
                // keeps the value parsed from the request.
                query = "SELECT NextVal('ServiceId')";
                pstmt = con.prepareStatement(query);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        serviceId = rs.getInt(1);
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                query = "INSERT INTO PDBRegisteredService (ServiceId, Name, ServiceType, Description, SchedulerLoc, " +
                        "SchedulerName, StartTime, Duration, CronExpression, LastExecutionTime, Status, ServiceData) VALUES(" +
                        "?,?,?,?,?,?,?,?,?,?,?,?)";
                pstmt = con.prepareStatement(query);

                pstmt.setInt(1, serviceId);
                pstmt.setString(2, serviceName);
                pstmt.setInt(3, serviceType);
                pstmt.setString(4, description);
                pstmt.setString(5, schedulerLoc);
                pstmt.setString(6, schedulerName);
                pstmt.setString(7, startTime);
                pstmt.setDouble(8, duration);
                pstmt.setString(9, cronExpression);
                if (lastExecutionTime != null) {
                    pstmt.setTimestamp(10, lastExecutionTime);
                } else {
                    // A missing last execution time is stored as SQL NULL rather than bound as a
                    // Java null timestamp.
                    pstmt.setNull(10, Types.TIMESTAMP);
                }
                pstmt.setString(11, serviceStatus);
                pstmt.setString(12, serviceData);
                pstmt.execute();

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                errorId = 0;
                // The insert is committed before the read-back query below, which then finds the
                // new row by serviceId.
                con.commit();

                outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
            } else if (processType == 'D') {

                // Delete first confirms the row exists, so that a missing id gives -50246 rather
                // than a silent zero-row delete.
                query = "SELECT 1 FROM PDBRegisteredService WHERE ServiceId = ?";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, serviceId);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (!rs.next()) {
                        // Record not found
                        errorId = -50246;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                query = "DELETE FROM PDBRegisteredService WHERE ServiceId = ?";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, serviceId);
                pstmt.execute();

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                errorId = 0;
                con.commit();

                // Delete replies with Status only, because the read-back below is skipped for 'D'.
                outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
            } else {
                // Modify loads the current row, and each field not supplied in the request is
                // filled from it before validation.
                query = "SELECT Name, ServiceType, Description, SchedulerLoc, SchedulerName, StartTime, Duration, CronExpression, " +
                        "LastExecutionTime, Status, ServiceData FROM PDBRegisteredService WHERE ServiceId = ?";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, serviceId);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (!rs.next()) {
                        // Record not found
                        errorId = -50246;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                        return outputXML.toString();
                    }
                    // Empty or Char255 keeps the stored value, Char22 clears it
                    if ((!serviceName.equals("")) && (!serviceName.equals(JTSConstant.Char255))) {
                        if (serviceName.equals(JTSConstant.Char22)) {
                            serviceName = null;
                        }
                    } else {
                        serviceName = rs.getString(1);
                    }
                    // Type 0 and duration -1 are the "not given" markers for the numeric fields,
                    // so those take the stored values.
                    if (serviceType == 0) {
                        serviceType = rs.getInt(2);
                    }
                    if ((!description.equals("")) && (!description.equals(JTSConstant.Char255))) {
                        if (description.equals(JTSConstant.Char22)) {
                            description = null;
                        }
                    } else {
                        description = rs.getString(3);
                    }
                    if ((!schedulerLoc.equals("")) && (!schedulerLoc.equals(JTSConstant.Char255))) {
                        if (schedulerLoc.equals(JTSConstant.Char22)) {
                            schedulerLoc = null;
                        }
                    } else {
                        schedulerLoc = rs.getString(4);
                    }
                    if ((!schedulerName.equals("")) && (!schedulerName.equals(JTSConstant.Char255))) {
                        if (schedulerName.equals(JTSConstant.Char22)) {
                            schedulerName = null;
                        }
                    } else {
                        schedulerName = rs.getString(5);
                    }
                    if ((!startTime.equals("")) && (!startTime.equals(JTSConstant.Char255))) {
                        if (startTime.equals(JTSConstant.Char22)) {
                            startTime = null;
                        }
                    } else {
                        startTime = rs.getString(6);
                    }
                    if (duration == -1) {
                        duration = rs.getDouble(7);
                    }
                    if ((!cronExpression.equals("")) && (!cronExpression.equals(JTSConstant.Char255))) {
                        if (cronExpression.equals(JTSConstant.Char22)) {
                            cronExpression = null;
                        }
                    } else {
                        cronExpression = rs.getString(8);
                    }
                    // The raw string is tested here because the parsed timestamp is already null
                    // for every sentinel. A real time string was parsed earlier and is kept as is.
                    if ((!s_LastExecutionTime.equals("")) && (!s_LastExecutionTime.equals(JTSConstant.Char255))) {
                        if (s_LastExecutionTime.equals(JTSConstant.Char22)) {
                            lastExecutionTime = null;
                        }
                    } else {
                        lastExecutionTime = rs.getTimestamp(9);
                    }
                    if ((!serviceStatus.equals("")) && (!serviceStatus.equals(JTSConstant.Char255))) {
                        if (serviceStatus.equals(JTSConstant.Char22)) {
                            // Unlike the other fields, clearing the status stores an empty string,
                            // not NULL.
                            serviceStatus = "";
                        }
                    } else {
                        serviceStatus = rs.getString(10);
                    }
                    if ((!serviceData.equals("")) && (!serviceData.equals(JTSConstant.Char255))) {
                        if (serviceData.equals(JTSConstant.Char22)) {
                            serviceData = null;
                        }
                    } else {
                        serviceData = rs.getString(11);
                    }
                    // The merged values are checked against the same required fields as add. A
                    // Char22 that cleared a required field leaves it null and fails here with
                    // -50074.
                    if (serviceName == null || (serviceName.trim().equals("")) || (serviceType == 0) || (schedulerLoc == null)
                            || (schedulerLoc.trim().equals("")) || (schedulerName == null)
                            || (schedulerName.trim().equals("")) || (startTime == null) || (startTime.trim().equals(""))
                            || (duration == -1) || (cronExpression == null) || (cronExpression.trim().equals(""))) {
                        errorId = -50074;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                // The duplicate-name check excludes the row being modified, so keeping the current
                // name is allowed.
                query = "SELECT 1 FROM PDBRegisteredService WHERE Name = ? AND ServiceId <> ?";
                pstmt = con.prepareStatement(query);
                pstmt.setString(1, serviceName);

                pstmt.setInt(2, serviceId);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        // Duplicate Record
                        errorId = -50245;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));

                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                // The possibly changed type is checked again against PDBServiceType before the
                // update.
                query = "SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, serviceType);
                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (!rs.next()) {
                        // Invalid Service Type
                        errorId = -50244;
                        con.rollback();

                        outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
                        outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorId)));
                        outputXML.append(generator.closeOutputFile("NGOProcessServices"));
                        return outputXML.toString();
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
                query = "UPDATE PDBRegisteredService SET Name = ?, ServiceType = ?, Description = ?, " +
                        "SchedulerLoc = ?, SchedulerName = ?, StartTime = ?, Duration = ?, CronExpression = ?, " +
                        "LastExecutionTime = ?, Status = ?, ServiceData = ? WHERE ServiceId = ?";
                pstmt = con.prepareStatement(query);

                pstmt.setString(1, serviceName);
                pstmt.setInt(2, serviceType);
                // Description alone is bound as a typed CHAR null when cleared. The other string
                // fields are passed to setString as they are.
                if (description != null) {
                    pstmt.setString(3, description);
                } else {
                    pstmt.setNull(3, Types.CHAR);
                }
                pstmt.setString(4, schedulerLoc);
                pstmt.setString(5, schedulerName);
                pstmt.setString(6, startTime);
                pstmt.setDouble(7, duration);
                pstmt.setString(8, cronExpression);
                if (lastExecutionTime != null) {
                    pstmt.setTimestamp(9, lastExecutionTime);
                } else {
                    pstmt.setNull(9, Types.TIMESTAMP);
                }
                pstmt.setString(10, serviceStatus);
                pstmt.setString(11, serviceData);
                pstmt.setInt(12, serviceId);
                pstmt.execute();

                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

                errorId = 0;
                // The update is committed before the read-back, which then returns the merged
                // values.
                con.commit();

                outputXML.append(generator.writeValueOf("Status", String.valueOf(errorId)));
            }
            // For add and modify, the stored row is joined with its service type to build the
            // ServiceInfo block. If the join finds no row, the reply carries Status 0 without that
            // block.
            if (processType != 'D') {
                query = "SELECT A.Name, A.ServiceType, A.Description, A.SchedulerLoc, A.SchedulerName, A.StartTime, "
                        + "A.Duration, A.CronExpression, A.LastExecutionTime, A.Status, A.ServiceData, "
                        + "B.Name, B.Description, B.Class, B.CommonInfo, B.ClientData FROM " + "PDBRegisteredService A, "
                        + "PDBServiceType B " + "WHERE A.ServiceId = ? AND " + "A.ServiceType = B.ServiceTypeId";
                pstmt = con.prepareStatement(query);
                pstmt.setInt(1, serviceId);

                rs = pstmt.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        outputXML.append("<ServiceInfo>\n");
                        outputXML.append(generator.writeValueOf("ServiceId", String.valueOf(serviceId)));
                        serviceName = rs.getString(1);
                        // wasNull refers to the column just read, so a NULL column is written as
                        // null instead of calling trim on a null string.
                        outputXML.append(generator.writeValueOf("ServiceName", rs.wasNull() ? null : serviceName.trim()));
                        int serviceTypeId = rs.getInt(2);
                        outputXML.append(generator.writeValueOf("ServiceTypeId", String.valueOf(serviceTypeId)));
                        description = rs.getString(3);
                        outputXML.append(generator.writeValueOf("ServiceDescription", rs.wasNull() ? null : description.trim()));
                        schedulerLoc = rs.getString(4);
                        outputXML.append(generator.writeValueOf("SchedulerLoc", rs.wasNull() ? null : schedulerLoc.trim()));
                        schedulerName = rs.getString(5);
                        outputXML.append(generator.writeValueOf("SchedulerName", rs.wasNull() ? null : schedulerName.trim()));
                        startTime = rs.getString(6);
                        outputXML.append(generator.writeValueOf("StartTime", rs.wasNull() ? null : startTime.trim()));
                        duration = rs.getDouble(7);
                        // Duration is written with String.valueOf on a double, so a stored 30
                        // appears as "30.0".
                        outputXML.append(generator.writeValueOf("Duration", String.valueOf(duration)));
                        cronExpression = rs.getString(8);
                        outputXML.append(generator.writeValueOf("CronExpression", rs.wasNull() ? null : cronExpression.trim()));
                        lastExecutionTime = rs.getTimestamp(9);
                        if (lastExecutionTime != null) {
                            SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The formatted timestamp is held in cronExpression, whose own value
                            // was already written above. The wasNull check below refers to column
                            // 9, so a NULL timestamp is written as null.
                            cronExpression = FORMAT.format(new java.util.Date(lastExecutionTime.getTime()));
                        }
                        outputXML.append(generator.writeValueOf("LastExecutionTime", rs.wasNull() ? null : cronExpression.trim()));
                        serviceStatus = rs.getString(10);
                        outputXML.append(generator.writeValueOf("ServiceStatus", rs.wasNull() ? null : serviceStatus.trim()));
                        serviceData = rs.getString(11);
                        outputXML.append(generator.writeValueOf("ServiceData", rs.wasNull() ? null : serviceData.trim()));
                        String serviceTypeName = rs.getString(12);
                        outputXML.append(generator.writeValueOf("ServiceTypeName", rs.wasNull() ? null : serviceTypeName.trim()));
                        String typeDescription = rs.getString(13);
                        outputXML.append(generator.writeValueOf("ServiceTypeDescription", rs.wasNull() ? null : typeDescription.trim()));
                        String clsName = rs.getString(14);
                        outputXML.append(generator.writeValueOf("Class", rs.wasNull() ? null : clsName.trim()));
                        String commonInfo = rs.getString(15);
                        outputXML.append(generator.writeValueOf("CommonInfo", rs.wasNull() ? null : commonInfo.trim()));
                        String clientData = rs.getString(16);
                        outputXML.append(generator.writeValueOf("ClientData", rs.wasNull() ? null : clientData.trim()));
                        outputXML.append("</ServiceInfo>\n");
                    }
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            }
            outputXML.append(generator.closeOutputFile("NGOProcessServices"));
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1003;
            // A driver error code of 0 maps the SQLState through JTSSQLError, with the state
            // appended. Otherwise the driver's own message is used.
            if ((e.getErrorCode()) == 0) {
                errorMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            } else {
                errorMsg = e.getMessage();
            }
        } catch (NumberFormatException e) {
            // Non-numeric ServiceId, ServiceType, Duration, UserDBId or tokens from the user check
            // end here with -1012 and no message.
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1001;
        } catch (Exception e) {
            // Checked exceptions such as date parse failures, and unchecked ones not caught above,
            // become -1000 with the exception text as the message.
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1000;
            errorMsg = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1000;
            errorMsg = e.toString();
        } finally {
            try {
                // Auto-commit is restored only if it was on at entry. The statement and result set
                // are closed, and any error while closing is ignored.
                if (autoCommit) {
                    con.setAutoCommit(true);
                }
                if (cs != null) {
                    cs.close();
                    cs = null;
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (Exception cse) {
            }
            // Early returns inside the try pass through here with errorCode 0, so their reply
            // stands. Only a caught exception turns into a thrown JTSException.
            if (errorCode != 0) {
                throw new JTSException(errorCode, errorMsg);
            }
        }
        // Reached only when the try block completed, with the reply already closed.
        return outputXML.toString();
    }
}
