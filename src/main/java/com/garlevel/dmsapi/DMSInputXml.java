/*
 * Each public builder opens its request with start, which writes the XML declaration, the root
 * element named after the call with "_Input" appended, the Option element, and the CabinetName and
 * UserDBId tags. It then appends its own tags through tag, in the order of its parameters, and
 * closes the root with end. The list-entry helpers (getReminderIndex, getAlarmXml,
 * getChangeDocPropFieldXml) return fragments that the caller joins into one string and hands to
 * the matching builder. Values are written exactly as given.
 */
package com.garlevel.dmsapi;

/**
 * Builds the input XML of the server's calls. Each tag is the one the call's handler reads; a
 * null argument leaves its tag out, and the handler then takes its default.
 */
public class DMSInputXml
{
	/**
	 * start gets null as the user id, so this request carries CabinetName but no UserDBId tag. For
	 * example, ("c","u","p") with every later argument null gives <?xml
	 * version="1.0"?><NGOConnectCabinet_Input><Option>NGOConnectCabinet</Option><CabinetName>c</CabinetName><UserName>u</UserName><UserPassword>p</UserPassword></NGOConnectCabinet_Input>.
	 */
	public String getConnectCabinetXml(String cabinetName, String userName, String userPassword, String currentDateTime,
			String userExist, String mainGroupIndex, String userType, String locale)
	{
		StringBuffer sInputXML = start("NGOConnectCabinet", cabinetName, null);
		tag(sInputXML, "UserName", userName);
		tag(sInputXML, "UserPassword", userPassword);
		tag(sInputXML, "CurrentDateTime", currentDateTime);
		tag(sInputXML, "UserExist", userExist);
		tag(sInputXML, "MainGroupIndex", mainGroupIndex);
		tag(sInputXML, "UserType", userType);
		tag(sInputXML, "Locale", locale);
		return end(sInputXML, "NGOConnectCabinet");
	}

	/**
	 * Only the common head and the closing tag: start and end are chained directly, since no other
	 * tag is needed.
	 */
	public String getDisconnectCabinetXml(String cabinetName, String userDBId)
	{
		return end(start("NGODisconnectCabinet", cabinetName, userDBId), "NGODisconnectCabinet");
	}

	/**
	 * Eleven optional tags follow CabinetName and UserDBId, in the order of the parameters from
	 * getAllForUser to sortOrder; each null one is left out rather than written empty.
	 */
	public String getGetAllAlarmsXml(String cabinetName, String userDBId, String getAllForUser, String objectIndex,
			String documentType, String objectType, String informMode, String alarmCountOnly, String alarmGenerated,
			String targetUserIndex, String lastAlarmIndex, String noOfRecordsToFetch, String sortOrder)
	{
		StringBuffer sInputXML = start("NGOGetAllAlarms", cabinetName, userDBId);
		tag(sInputXML, "GetAllForUser", getAllForUser);
		tag(sInputXML, "ObjectIndex", objectIndex);
		tag(sInputXML, "DocumentType", documentType);
		tag(sInputXML, "ObjectType", objectType);
		tag(sInputXML, "InformMode", informMode);
		tag(sInputXML, "AlarmCountOnly", alarmCountOnly);
		tag(sInputXML, "AlarmGenerated", alarmGenerated);
		tag(sInputXML, "TargetUserIndex", targetUserIndex);
		tag(sInputXML, "LastAlarmIndex", lastAlarmIndex);
		tag(sInputXML, "NoOfRecordsToFetch", noOfRecordsToFetch);
		tag(sInputXML, "SortOrder", sortOrder);
		return end(sInputXML, "NGOGetAllAlarms");
	}

	/**
	 * Eleven optional tags, from CurrentDateTime to ReminderType, follow the parameter order
	 * exactly; each null one is left out.
	 */
	public String getGetPendingRemindersXml(String cabinetName, String userDBId, String currentDateTime,
			String getAllForUser, String documentType, String userIndex, String lastReminderIndex, String sortOrder,
			String objectIndex, String noOfRecordsToFetch, String informMode, String objectType, String reminderType)
	{
		StringBuffer sInputXML = start("NGOGetPendingReminders", cabinetName, userDBId);
		tag(sInputXML, "CurrentDateTime", currentDateTime);
		tag(sInputXML, "GetAllForUser", getAllForUser);
		tag(sInputXML, "DocumentType", documentType);
		tag(sInputXML, "UserIndex", userIndex);
		tag(sInputXML, "LastReminderIndex", lastReminderIndex);
		tag(sInputXML, "SortOrder", sortOrder);
		tag(sInputXML, "ObjectIndex", objectIndex);
		tag(sInputXML, "NoOfRecordsToFetch", noOfRecordsToFetch);
		tag(sInputXML, "InformMode", informMode);
		tag(sInputXML, "ObjectType", objectType);
		tag(sInputXML, "ReminderType", reminderType);
		return end(sInputXML, "NGOGetPendingReminders");
	}

	/** One entry of the list given to getDeleteReminderXml. */
	public String getReminderIndex(String reminderIndex)
	{
		// Plain concatenation, not tag, so a null index is not skipped and comes out as the text
		// null. "12" gives <ReminderIndex>12</ReminderIndex>; two such strings joined make a
		// two-entry list.
		return "<ReminderIndex>" + reminderIndex + "</ReminderIndex>";
	}

	public String getDeleteReminderXml(String cabinetName, String userDBId, String reminderIndexList)
	{
		// The list is appended bare, right after UserDBId, with no enclosing element, so the
		// caller must pass only the joined ReminderIndex entries.
		return end(start("NGODeleteReminder", cabinetName, userDBId).append(reminderIndexList), "NGODeleteReminder");
	}

	/** One entry of the list given to getAcknowledgeAlarmsXml and getDeleteAlarmsXml. */
	public String getAlarmXml(String alarmIndex)
	{
		// Built like getReminderIndex: "7" gives <AlarmIndex>7</AlarmIndex>, and entries are
		// joined by plain concatenation.
		return "<AlarmIndex>" + alarmIndex + "</AlarmIndex>";
	}

	public String getAcknowledgeAlarmsXml(String cabinetName, String userDBId, String alarmIndexList)
	{
		// As in getDeleteReminderXml, the joined AlarmIndex entries go straight under the root,
		// with no wrapping tag.
		return end(start("NGOAcknowledgeAlarms", cabinetName, userDBId).append(alarmIndexList), "NGOAcknowledgeAlarms");
	}

	public String getDeleteAlarmsXml(String cabinetName, String userDBId, String alarmIndexList)
	{
		// The same list form as getAcknowledgeAlarmsXml; only the call name differs.
		return end(start("NGODeleteAlarms", cabinetName, userDBId).append(alarmIndexList), "NGODeleteAlarms");
	}

	/**
	 * CurrentDateTime comes first, then DocumentIndex and the two flags, each left out when null.
	 */
	public String getGetDocumentPropertyXml(String cabinetName, String userDBId, String currentDateTime,
			String documentIndex, String dataAlsoFlag, String rightsFlag)
	{
		StringBuffer sInputXML = start("NGOGetDocumentProperty", cabinetName, userDBId);
		tag(sInputXML, "CurrentDateTime", currentDateTime);
		tag(sInputXML, "DocumentIndex", documentIndex);
		tag(sInputXML, "DataAlsoFlag", dataAlsoFlag);
		tag(sInputXML, "RightsFlag", rightsFlag);
		return end(sInputXML, "NGOGetDocumentProperty");
	}

	/**
	 * The same shape as getGetDocumentPropertyXml, with FolderIndex in place of DocumentIndex and
	 * no rights flag.
	 */
	public String getGetFolderPropertyXml(String cabinetName, String userDBId, String currentDateTime,
			String folderIndex, String dataAlsoFlag)
	{
		StringBuffer sInputXML = start("NGOGetFolderProperty", cabinetName, userDBId);
		tag(sInputXML, "CurrentDateTime", currentDateTime);
		tag(sInputXML, "FolderIndex", folderIndex);
		tag(sInputXML, "DataAlsoFlag", dataAlsoFlag);
		return end(sInputXML, "NGOGetFolderProperty");
	}

	/**
	 * FolderIndex and RightFlag are the only call-specific tags.
	 */
	public String getGetAncestorListXml(String cabinetName, String userDBId, String folderIndex, String rightFlag)
	{
		StringBuffer sInputXML = start("NGOGetAncestorList", cabinetName, userDBId);
		tag(sInputXML, "FolderIndex", folderIndex);
		tag(sInputXML, "RightFlag", rightFlag);
		return end(sInputXML, "NGOGetAncestorList");
	}

	/**
	 * One extra tag, UserIndex, which is dropped when null, leaving only the common head.
	 */
	public String getUserPropertyXml(String cabinetName, String userDBId, String userIndex)
	{
		StringBuffer sInputXML = start("NGOGetUserProperty", cabinetName, userDBId);
		tag(sInputXML, "UserIndex", userIndex);
		return end(sInputXML, "NGOGetUserProperty");
	}

	/**
	 * Four lookup tags, ObjectType, ObjectName, Index and MainGroupIndex, in parameter order.
	 */
	public String getGetIDFromNameXml(String cabinetName, String userDBId, String objectType, String objectName,
			String index, String mainGroupIndex)
	{
		StringBuffer sInputXML = start("NGOGetIDFromName", cabinetName, userDBId);
		tag(sInputXML, "ObjectType", objectType);
		tag(sInputXML, "ObjectName", objectName);
		tag(sInputXML, "Index", index);
		tag(sInputXML, "MainGroupIndex", mainGroupIndex);
		return end(sInputXML, "NGOGetIDFromName");
	}

	/**
	 * Twenty-one optional tags, CurrentDateTime through ThumbNailAlsoFlag, are written in exactly
	 * the parameter order; a caller passes null for each one it wants the handler to default.
	 */
	public String getGetDocumentListExtXml(String cabinetName, String userDBId, String currentDateTime,
			String folderIndex, String documentIndex, String previousIndex, String lastSortField, String startPos,
			String noOfRecordsToFetch, String orderBy, String sortOrder, String dataAlsoFlag,
			String noOfReferenceToFetch, String documentType, String previousRefIndex, String lastRefField,
			String refOrderBy, String annotationFlag, String attachmentFlag, String referenceFlag, String linkDocFlag,
			String refSortOrder, String thumbNailAlsoFlag)
	{
		StringBuffer sInputXML = start("NGOGetDocumentListExt", cabinetName, userDBId);
		tag(sInputXML, "CurrentDateTime", currentDateTime);
		tag(sInputXML, "FolderIndex", folderIndex);
		tag(sInputXML, "DocumentIndex", documentIndex);
		tag(sInputXML, "PreviousIndex", previousIndex);
		tag(sInputXML, "LastSortField", lastSortField);
		tag(sInputXML, "StartPos", startPos);
		tag(sInputXML, "NoOfRecordsToFetch", noOfRecordsToFetch);
		tag(sInputXML, "OrderBy", orderBy);
		tag(sInputXML, "SortOrder", sortOrder);
		tag(sInputXML, "DataAlsoFlag", dataAlsoFlag);
		tag(sInputXML, "NoOfReferenceToFetch", noOfReferenceToFetch);
		tag(sInputXML, "DocumentType", documentType);
		tag(sInputXML, "PreviousRefIndex", previousRefIndex);
		tag(sInputXML, "LastRefField", lastRefField);
		tag(sInputXML, "RefOrderBy", refOrderBy);
		tag(sInputXML, "AnnotationFlag", annotationFlag);
		tag(sInputXML, "AttachmentFlag", attachmentFlag);
		tag(sInputXML, "ReferenceFlag", referenceFlag);
		tag(sInputXML, "LinkDocFlag", linkDocFlag);
		tag(sInputXML, "RefSortOrder", refSortOrder);
		tag(sInputXML, "ThumbNailAlsoFlag", thumbNailAlsoFlag);
		return end(sInputXML, "NGOGetDocumentListExt");
	}

	/**
	 * ParentFolderIndex and then FolderName, each skipped when null.
	 */
	public String getGetFolderIdForNameXml(String cabinetName, String userDBId, String parentFolderIndex, String folderName)
	{
		StringBuffer sInputXML = start("NGOGetFolderIdForName", cabinetName, userDBId);
		tag(sInputXML, "ParentFolderIndex", parentFolderIndex);
		tag(sInputXML, "FolderName", folderName);
		return end(sInputXML, "NGOGetFolderIdForName");
	}

	/**
	 * Four tags in parameter order; StartPos and NoOfRecordsToFetch pass through as strings,
	 * unchecked.
	 */
	public String getGetGlobalIndexListXml(String cabinetName, String userDBId, String indexFlag, String indexType,
			String startPos, String noOfRecordsToFetch)
	{
		StringBuffer sInputXML = start("NGOGetGlobalIndexList", cabinetName, userDBId);
		tag(sInputXML, "IndexFlag", indexFlag);
		tag(sInputXML, "IndexType", indexType);
		tag(sInputXML, "StartPos", startPos);
		tag(sInputXML, "NoOfRecordsToFetch", noOfRecordsToFetch);
		return end(sInputXML, "NGOGetGlobalIndexList");
	}

	/** One Field of the list given to getAddGlobalIndexToDocumentXml. */
	public String getChangeDocPropFieldXml(String indexId, String indexType, String indexValue)
	{
		// This fragment has no declaration and no CabinetName, only the Field element.
		// ("5","S","abc") gives
		// <Field><IndexId>5</IndexId><IndexType>S</IndexType><IndexValue>abc</IndexValue></Field>,
		// and a null part is dropped from inside it.
		StringBuffer sInputXML = new StringBuffer("<Field>");
		tag(sInputXML, "IndexId", indexId);
		tag(sInputXML, "IndexType", indexType);
		tag(sInputXML, "IndexValue", indexValue);
		return sInputXML.append("</Field>").toString();
	}

	public String getAddGlobalIndexToDocumentXml(String cabinetName, String userDBId, String documentIndex, String fieldList)
	{
		StringBuffer sInputXML = start("NGOAddGlobalIndexToDocument", cabinetName, userDBId);
		tag(sInputXML, "DocumentIndex", documentIndex);
		// The joined Field entries are wrapped in Fields through tag, so a null list drops the
		// Fields element entirely. The alarm and reminder lists, by contrast, are appended bare.
		tag(sInputXML, "Fields", fieldList);
		return end(sInputXML, "NGOAddGlobalIndexToDocument");
	}

	/**
	 * DocumentIndex, ReferenceFlag and ParentFolderIndex, each left out when null.
	 */
	public String getDeleteDocumentXml(String cabinetName, String userDBId, String documentIndex, String referenceFlag,
			String parentFolderIndex)
	{
		StringBuffer sInputXML = start("NGODeleteDocument", cabinetName, userDBId);
		tag(sInputXML, "DocumentIndex", documentIndex);
		tag(sInputXML, "ReferenceFlag", referenceFlag);
		tag(sInputXML, "ParentFolderIndex", parentFolderIndex);
		return end(sInputXML, "NGODeleteDocument");
	}

	/**
	 * Five tags, CurrentDateTime through DuplicateName, in parameter order.
	 */
	public String getCopyDocumentXml(String cabinetName, String userDBId, String currentDateTime, String documentIndex,
			String documentName, String destFolderIndex, String duplicateName)
	{
		StringBuffer sInputXML = start("NGOCopyDocument", cabinetName, userDBId);
		tag(sInputXML, "CurrentDateTime", currentDateTime);
		tag(sInputXML, "DocumentIndex", documentIndex);
		tag(sInputXML, "DocumentName", documentName);
		tag(sInputXML, "DestFolderIndex", destFolderIndex);
		tag(sInputXML, "DuplicateName", duplicateName);
		return end(sInputXML, "NGOCopyDocument");
	}

	/** tagName1/tagName2, when not null, add a tag of that name holding tagValue1/tagValue2. */
	public String getAddFolderXml(String cabinetName, String userDBId, String comment, String folderName,
			String creationDateTime, String accessType, String imageVolumeIndex, String folderType,
			String expiryDateTime, String dataDefName, String versionFlag, String ownerIndex, String parentFolderIndex,
			String logGeneration, String nameLength, String limitCount, String enableFTSFlag, String duplicateName,
			String tagName1, String tagValue1, String tagName2, String tagValue2)
	{
		StringBuffer sInputXML = start("NGOAddFolder", cabinetName, userDBId);
		tag(sInputXML, "Comment", comment);
		tag(sInputXML, "FolderName", folderName);
		tag(sInputXML, "CreationDateTime", creationDateTime);
		tag(sInputXML, "AccessType", accessType);
		tag(sInputXML, "ImageVolumeIndex", imageVolumeIndex);
		tag(sInputXML, "FolderType", folderType);
		tag(sInputXML, "ExpiryDateTime", expiryDateTime);
		tag(sInputXML, "DataDefName", dataDefName);
		tag(sInputXML, "VersionFlag", versionFlag);
		tag(sInputXML, "OwnerIndex", ownerIndex);
		tag(sInputXML, "ParentFolderIndex", parentFolderIndex);
		tag(sInputXML, "LogGeneration", logGeneration);
		tag(sInputXML, "NameLength", nameLength);
		tag(sInputXML, "LimitCount", limitCount);
		tag(sInputXML, "EnableFTSFlag", enableFTSFlag);
		tag(sInputXML, "DuplicateName", duplicateName);
		// The extra tags come after DuplicateName and just before the closing tag. A non-null name
		// with a null value still writes nothing, because tag skips null values.
		if(tagName1 != null)
			tag(sInputXML, tagName1, tagValue1);
		if(tagName2 != null)
			tag(sInputXML, tagName2, tagValue2);
		return end(sInputXML, "NGOAddFolder");
	}

	/**
	 * Seven tags, ObjectType through Rights, in parameter order; Rights is passed through as the
	 * caller formats it.
	 */
	public String getSetRightsXml(String cabinetName, String userDBId, String objectType, String objectIndex,
			String typeOfProcess, String logGeneration, String userGroupIndex, String userGroupType, String rights)
	{
		StringBuffer sInputXML = start("NGOSetRights", cabinetName, userDBId);
		tag(sInputXML, "ObjectType", objectType);
		tag(sInputXML, "ObjectIndex", objectIndex);
		tag(sInputXML, "TypeOfProcess", typeOfProcess);
		tag(sInputXML, "LogGeneration", logGeneration);
		tag(sInputXML, "UserGroupIndex", userGroupIndex);
		tag(sInputXML, "UserGroupType", userGroupType);
		tag(sInputXML, "Rights", rights);
		return end(sInputXML, "NGOSetRights");
	}

	/** tagName, when not null, adds a tag of that name holding tagValue. */
	public String getDeleteFolderXml(String cabinetName, String userDBId, String folderIndex, String referenceFlag,
			String tagName, String tagValue)
	{
		StringBuffer sInputXML = start("NGODeleteFolder", cabinetName, userDBId);
		tag(sInputXML, "FolderIndex", folderIndex);
		tag(sInputXML, "ReferenceFlag", referenceFlag);
		// The optional tag is written last, after ReferenceFlag, under the same rule as in
		// getAddFolderXml.
		if(tagName != null)
			tag(sInputXML, tagName, tagValue);
		return end(sInputXML, "NGODeleteFolder");
	}

	/**
	 * The root is named option plus "_Input", and end must close it with the same option. 500 is
	 * only the starting capacity; the buffer grows as needed. A null userDBId writes no UserDBId
	 * tag, which getConnectCabinetXml relies on.
	 */
	private StringBuffer start(String option, String cabinetName, String userDBId)
	{
		StringBuffer sInputXML = new StringBuffer(500);
		sInputXML.append("<?xml version=\"1.0\"?>");
		sInputXML.append("<" + option + "_Input><Option>" + option + "</Option>");
		tag(sInputXML, "CabinetName", cabinetName);
		tag(sInputXML, "UserDBId", userDBId);
		return sInputXML;
	}

	/**
	 * Every caller passes the same call name it gave start, so the closing tag matches the opening
	 * one.
	 */
	private String end(StringBuffer sInputXML, String option)
	{
		return sInputXML.append("</" + option + "_Input>").toString();
	}

	/**
	 * Only null is skipped; any other value is placed between the opening and closing tags as it
	 * stands.
	 */
	private void tag(StringBuffer sInputXML, String name, String value)
	{
		if(value != null)
			sInputXML.append("<" + name + ">" + value + "</" + name + ">");
	}
}
