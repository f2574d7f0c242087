/*
 * Look-ups that the difference-pool validators share: the names under a parent (in bills in
 * transit, in master data, among the other stored pool records, in this batch), the parent links
 * for the loop check, the type standards of the parents and the pool's root organisation.
 */
package kd.hr.homs.business.domain.orgdifftemp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.domain.orgfast.models.CycleOrgBean;

public final class OrgDiffTempHelper {

    private static final String ORG_DIFF_TEMP = "homs_orgdifftemp";
    private static final String ADMIN_ORG = "haos_adminorgdetail";

    private OrgDiffTempHelper() {
    }

    /** The parents among these ids that are organisations of the master data. */
    public static Set<Long> getParentOrgExistFromMasterIdSet(Set<Long> parentOrgIdSet) {
        DynamicObject[] orgs = new HRBaseServiceHelper(ADMIN_ORG).query("boid", new QFilter[] {
            new QFilter("boid", "in", parentOrgIdSet), new QFilter("iscurrentversion", "=", "1")});
        return Arrays.stream(orgs).map(org -> org.getLong("boid")).collect(Collectors.toSet());
    }

    /** Parent id -> names of the organisations that bills in transit (status B or D) have under it. */
    public static Map<Long, List<String>> getParentId4NameListFromApplyingMap(Set<Long> parentOrgIdSet) {
        Set<Long> billIds = Arrays.stream(new HRBaseServiceHelper("homs_orgbatchchgbill").query("id",
                new QFilter[] {new QFilter("billstatus", "in", Arrays.asList("B", "D"))}))
                .map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] rows = new HRBaseServiceHelper("homs_batchorgentity").query("parentorg, name", new QFilter[] {
            new QFilter("billid", "in", billIds), new QFilter("parentorg.boid", "in", parentOrgIdSet)});
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("parentorg.boid"),
                Collectors.mapping(row -> row.getString("name"), Collectors.toList())));
    }

    /**
     * Parent id -> the master-data versions under it that bear the name of a record of the batch
     * under the same parent (versions of the records' own organisations left out).
     */
    public static Map<Long, List<DynamicObject>> getParentBoId4AdminOrgFromMasterListMap(ExtendedDataEntity[] extendedDataEntities,
                                                                                        Set<Long> parentOrgIdSet) {
        Map<Long, List<String>> batchNames = getParentId4NameListFromTempMap(extendedDataEntities);
        Set<Long> ids = ids(extendedDataEntities);
        DynamicObject[] versions = new HRBaseServiceHelper(ADMIN_ORG).query("boid, name, parentorg, bsled", new QFilter[] {
            new QFilter("iscurrentversion", "=", "0"), new QFilter("parentorg.boid", "in", parentOrgIdSet)});
        return Arrays.stream(versions)
                .filter(version -> !ids.contains(version.getLong("boid")) && batchNames
                        .getOrDefault(version.getLong("parentorg.boid"), Collections.emptyList()).contains(version.getString("name")))
                .collect(Collectors.groupingBy(version -> version.getLong("parentorg.boid")));
    }

    /** Parent id -> names of the stored pool records under it that are not in the batch. */
    public static Map<Long, List<String>> getParentId4NameListFromCurMap(ExtendedDataEntity[] extendedDataEntities,
                                                                       Set<Long> parentOrgIdSet) {
        Set<Long> ids = ids(extendedDataEntities);
        DynamicObject[] records = new HRBaseServiceHelper(ORG_DIFF_TEMP).query("id, name, parentorg",
                new QFilter[] {new QFilter("parentorg", "in", parentOrgIdSet)});
        return Arrays.stream(records).filter(record -> !ids.contains(record.getLong("id")))
                .collect(Collectors.groupingBy(record -> record.getLong("parentorg.id"),
                        Collectors.mapping(record -> record.getString("name"), Collectors.toList())));
    }

    /** Parent id -> names of the batch's records under it, once for each record (a list the caller may change). */
    public static Map<Long, List<String>> getParentId4NameListFromTempMap(ExtendedDataEntity[] extendedDataEntities) {
        return records(extendedDataEntities).filter(record -> Objects.nonNull(record.getDynamicObject("parentorg")))
                .collect(Collectors.groupingBy(record -> record.getLong("parentorg.id"),
                        Collectors.mapping(record -> record.getString("name"), Collectors.toCollection(ArrayList::new))));
    }

    /** Administrative organisation type -> its type standard, for the types of the batch's records. */
    public static Map<Long, Long> getId4AdminOrgTypeStdIdMap(ExtendedDataEntity[] extendedDataEntities) {
        return records(extendedDataEntities).filter(record -> Objects.nonNull(record.getDynamicObject("adminorgtype")))
                .collect(Collectors.toMap(record -> record.getLong("adminorgtype.id"),
                        record -> record.getLong("adminorgtype.adminorgtypestd.id"), (first, second) -> first));
    }

    /** Organisation id -> its parent link: those of the stored pool records, the batch's records with their new parents. */
    public static Map<Long, List<CycleOrgBean>> getOrgId4NodesMap(ExtendedDataEntity[] extendedDataEntities) {
        Map<Long, List<CycleOrgBean>> nodes = new HashMap<>();
        Stream.concat(Arrays.stream(new HRBaseServiceHelper(ORG_DIFF_TEMP).query("id, parentorg", null)), records(extendedDataEntities))
                .forEach(record -> nodes.put(record.getLong("id"), Collections.singletonList(
                        assembleCurrentCycleOrg(record.getLong("id"), record.getLong("parentorg.id")))));
        return nodes;
    }

    public static CycleOrgBean assembleCurrentCycleOrg(long id, long parentId) {
        return new CycleOrgBean(id, parentId);
    }

    /** Record id -> the type standard of its parent record's type, for records whose parent has a type. */
    public static Map<Long, Long> getId4ParentOrgTypeStdIdMap(ExtendedDataEntity[] extendedDataEntities) {
        return records(extendedDataEntities).filter(record -> Objects.nonNull(record.get("parentorg.adminorgtype")))
                .collect(Collectors.toMap(record -> record.getLong("id"),
                        record -> record.getLong("parentorg.adminorgtype.adminorgtypestd.id")));
    }

    /** Parent id -> the type standard of the parent's type in master data. */
    public static Map<Long, Long> getId4ParentOrgTypeStdIdFromMasterMap(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> parentIds = records(extendedDataEntities).map(record -> record.getLong("parentorg.id")).collect(Collectors.toSet());
        DynamicObject[] parents = new HRBaseServiceHelper(ADMIN_ORG).query("boid, adminorgtype", new QFilter[] {
            new QFilter("boid", "in", parentIds), new QFilter("iscurrentversion", "=", "1")});
        return Arrays.stream(parents).filter(parent -> Objects.nonNull(parent.getDynamicObject("adminorgtype")))
                .collect(Collectors.toMap(parent -> parent.getLong("boid"), parent -> parent.getLong("adminorgtype.adminorgtypestd.id")));
    }

    /** The pool's root organisation: the stored record without a parent, 0 when there is none. */
    public static long queryDiffTempRootOrgId() {
        return Arrays.stream(new HRBaseServiceHelper(ORG_DIFF_TEMP).query("id, parentorg", null))
                .filter(record -> record.getLong("parentorg.id") == 0L).mapToLong(record -> record.getLong("id")).findFirst().orElse(0L);
    }

    private static Stream<DynamicObject> records(ExtendedDataEntity[] extendedDataEntities) {
        return Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity);
    }

    private static Set<Long> ids(ExtendedDataEntity[] extendedDataEntities) {
        return records(extendedDataEntities).map(record -> record.getLong("id")).collect(Collectors.toSet());
    }
}
