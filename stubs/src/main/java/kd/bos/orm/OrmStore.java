/*
 * Stand-in for the host platform's ORM engine: creates an entity's tables from its metadata XML when first
 * used (main table FID + field columns; entry tables FENTRYID, FID, FSEQ + field columns), and loads, saves
 * and deletes DynamicObjects there, with QFilters turned into SQL with ? parameters.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.MetaXml;
import kd.bos.orm.query.QFilter;

public class OrmStore {
	private static final Set<MetaXml> ENSURED = ConcurrentHashMap.newKeySet();
	private static final ThreadLocal<int[]> REF_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	public static void ensureTables(String entityId) {
		ensureTables(EntityMetadataCache.getDataEntityType(entityId).getMeta());
	}

	/** Creates the tables and columns of the metadata that do not exist yet. */
	public static void ensureTables(MetaXml meta) {
		if (meta == null || meta.table == null || ENSURED.contains(meta)) {
			return;
		}
		synchronized (DB.class) {
			if (ENSURED.contains(meta)) {
				return;
			}
			DB.execute("CREATE TABLE IF NOT EXISTS " + meta.table + " (FID " + pkSql(meta.pk) + " PRIMARY KEY)");
			addColumns(meta.table, meta.fields.values());
			for (MetaXml.Entry e : meta.entries.values()) {
				if (e.table != null) {
					DB.execute("CREATE TABLE IF NOT EXISTS " + e.table + " (FENTRYID BIGINT PRIMARY KEY, FID " + pkSql(meta.pk)
							+ ", FSEQ INT)");
					addColumns(e.table, e.fields.values());
				}
			}
			ENSURED.add(meta);
		}
	}

	private static void addColumns(String table, Collection<MetaXml.Field> fields) {
		for (MetaXml.Field f : fields) {
			if (f.stored) {
				DB.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + MetaXml.column(f) + " " + sqlType(f));
			}
		}
	}

	private static String pkSql(String pk) {
		return "string".equals(pk) ? "VARCHAR(64)" : "BIGINT";
	}

	private static String sqlType(MetaXml.Field f) {
		switch (f.type) {
			case "long":
				return "BIGINT";
			case "int":
				return "INT";
			case "boolean":
				return "CHAR(1)";
			case "date":
				return "TIMESTAMP";
			case "decimal":
				return "DECIMAL(23,10)";
			case "ref":
				MetaXml ref = MetaXml.get(f.ref);
				return pkSql(ref == null ? "long" : ref.pk);
			default:
				return "VARCHAR";
		}
	}

	public static Object defaultValue(DynamicProperty p) {
		if (p.getField() != null && p.getField().defaultValue != null) {
			return convert(p, p.getField().defaultValue);
		}
		return convert(p, null);
	}

	/** The id a ref holds when it refers to nothing: 0 for a long key, "" for a string key. */
	public static Object emptyRefId(DynamicProperty ref) {
		MetaXml meta = MetaXml.get(ref.getRef());
		return meta != null && "string".equals(meta.pk) ? "" : 0L;
	}

	/** The value converted to the property's type. */
	public static Object convert(DynamicProperty p, Object v) {
		if (v instanceof DynamicObject && !"ref".equals(p.getType())) {
			v = ((DynamicObject) v).getPkValue();
		}
		switch (p.getType()) {
			case "long":
				return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
			case "int":
				return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
			case "boolean":
				return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
			case "decimal":
				return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
			case "date":
				return toDate(v);
			case "ref":
				return toRef(p, v);
			case "entry":
				return v;
			default:
				return v == null ? null : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
		}
	}

	private static Date toDate(Object v) {
		if (v == null || v instanceof Date || "".equals(v)) {
			return v == null || "".equals(v) ? null : (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		try {
			return s.length() <= 10 ? new SimpleDateFormat("yyyy-MM-dd").parse(s) : Timestamp.valueOf(s);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	private static Object refId(DynamicProperty p, Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		MetaXml meta = MetaXml.get(p.getRef());
		if (meta != null && "string".equals(meta.pk)) {
			return v == null ? "" : v.toString();
		}
		return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	private static DynamicObject toRef(DynamicProperty p, Object v) {
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		Object id = refId(p, v);
		if ("".equals(id) || Long.valueOf(0L).equals(id)) {
			return null;
		}
		MainEntityType refType = EntityMetadataCache.getDataEntityType(p.getRef());
		int[] depth = REF_DEPTH.get();
		if (depth[0] < 4 && refType.getAlias() != null) {
			depth[0]++;
			try {
				List<DynamicObject> found = load(refType, new QFilter[] {new QFilter("id", "=", id)}, null);
				if (!found.isEmpty()) {
					return found.get(0);
				}
			} finally {
				depth[0]--;
			}
		}
		DynamicObject stub = new DynamicObject(refType);
		stub.set("id", id);
		return stub;
	}

	private static Object jdbc(DynamicProperty p, Object v) {
		if ("ref".equals(p.getType())) {
			return refId(p, v);
		}
		Object c = convert(p, v);
		if (c instanceof Boolean) {
			return (Boolean) c ? "1" : "0";
		}
		if (c instanceof Date && !(c instanceof Timestamp)) {
			return new Timestamp(((Date) c).getTime());
		}
		return c;
	}

	private static boolean emptyPk(Object pk) {
		return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0);
	}

	// ---------------------------------------------------------------- load

	public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy) {
		ensureTables(type.getMeta());
		if (type.getAlias() == null) {
			throw new IllegalArgumentException(type.getName() + " has no table");
		}
		List<Object> params = new ArrayList<>();
		String where = where(type, filters, params);
		String sql = "SELECT * FROM " + type.getAlias() + (where.isEmpty() ? "" : " WHERE " + where)
				+ orderBy(EntityMetadataCache.getDataEntityType(type.getName()), orderBy);
		List<DynamicObject> result = new ArrayList<>();
		for (Map<String, Object> row : rows(sql, params.toArray())) {
			DynamicObject obj = new DynamicObject(type);
			fill(obj, row);
			result.add(obj);
		}
		return result;
	}

	public static List<DynamicObject> loadByPks(DynamicObjectType type, Object[] pks) {
		if (pks == null || pks.length == 0) {
			return new ArrayList<>();
		}
		List<DynamicObject> loaded = load(type, new QFilter[] {new QFilter("id", "in", pks)}, null);
		Map<Object, DynamicObject> byPk = new HashMap<>();
		loaded.forEach(o -> byPk.put(o.getPkValue(), o));
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject o = byPk.remove(jdbc(type.getPrimaryKey(), pk));
			if (o != null) {
				result.add(o);
			}
		}
		return result;
	}

	private static List<Map<String, Object>> rows(String sql, Object[] params) {
		return DB.query(DBRoute.meta, sql, params, rs -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	private static void fill(DynamicObject obj, Map<String, Object> row) {
		DynamicObjectType type = obj.getDataEntityType();
		for (DynamicProperty p : type.getProperties()) {
			if ("entry".equals(p.getType())) {
				DynamicObjectType et = p.getEntryType();
				if (et.getAlias() == null) {
					continue;
				}
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
				for (Map<String, Object> er : rows("SELECT * FROM " + et.getAlias() + " WHERE FID = ? ORDER BY FSEQ",
						new Object[] {obj.getPkValue()})) {
					DynamicObject entryRow = new DynamicObject(et);
					fill(entryRow, er);
					rows.add(entryRow);
				}
			} else if (p.isStored() && row.containsKey(p.getColumn().toUpperCase())) {
				obj.set(p.getName(), row.get(p.getColumn().toUpperCase()));
			}
		}
	}

	// ---------------------------------------------------------------- filters

	public static String where(DynamicObjectType selected, QFilter[] filters, List<Object> params) {
		DynamicObjectType type = selected.getMeta() != null && selected.getParent() == null
				? EntityMetadataCache.getDataEntityType(selected.getName()) : selected;
		StringBuilder sql = new StringBuilder();
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f == null) {
				continue;
			}
			sql.append(sql.length() == 0 ? "" : " AND ").append(condition(type, f, params));
		}
		return sql.toString();
	}

	private static String condition(DynamicObjectType type, QFilter f, List<Object> params) {
		StringBuilder sql = new StringBuilder("(").append(single(type, f.getProperty(), f.getCP().trim().toLowerCase(), f.getValue(), params));
		for (QFilter nest : f.getNests()) {
			sql.append(" and ").append(condition(type, nest, params));
		}
		return sql.append(')').toString();
	}

	private static String single(DynamicObjectType type, String prop, String cp, Object value, List<Object> params) {
		DynamicProperty p = type.getProperty(prop);
		if (p == null && prop.endsWith("_id")) {
			p = type.getProperty(prop.substring(0, prop.length() - 3));
		}
		if (p == null || !p.isStored() || "entry".equals(p.getType())) {
			throw new IllegalArgumentException("cannot filter " + type.getName() + " by " + prop);
		}
		String col = p.getColumn();
		if ("in".equals(cp)) {
			Collection<?> values = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			if (values.isEmpty()) {
				return "1 = 0";
			}
			StringBuilder in = new StringBuilder(col).append(" in (");
			for (Object v : values) {
				in.append(in.charAt(in.length() - 1) == '(' ? "?" : ", ?");
				params.add(jdbc(p, v));
			}
			return in.append(')').toString();
		}
		if (value == null && "=".equals(cp)) {
			return col + " IS NULL";
		}
		params.add(jdbc(p, value));
		return col + " " + cp + " ?";
	}

	private static String orderBy(DynamicObjectType type, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return "";
		}
		List<String> parts = new ArrayList<>();
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			DynamicProperty p = type.getProperty(words[0]);
			if (p != null && p.isStored() && p.getColumn() != null) {
				parts.add(p.getColumn() + (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : ""));
			}
		}
		return parts.isEmpty() ? "" : " ORDER BY " + String.join(", ", parts);
	}

	// ---------------------------------------------------------------- save, delete

	public static DynamicObject[] save(DynamicObject[] objs, boolean onlyExisting) {
		for (DynamicObject obj : objs) {
			DynamicObjectType type = obj.getDataEntityType();
			if (type.getAlias() == null) {
				throw new IllegalArgumentException(type.getName() + " has no table");
			}
			ensureTables(type.getMeta());
			DynamicProperty pk = type.getPrimaryKey();
			if (emptyPk(obj.getPkValue())) {
				if (onlyExisting) {
					continue;
				}
				obj.set("id", "string".equals(type.getPkType()) ? Long.toString(DB.genLongId(type.getAlias()), 36)
						: DB.genLongId(type.getAlias()));
			} else if (onlyExisting && rows("SELECT FID FROM " + type.getAlias() + " WHERE FID = ?",
					new Object[] {jdbc(pk, obj.getPkValue())}).isEmpty()) {
				continue;
			}
			merge(type.getAlias(), "FID", obj, Collections.emptyMap());
			for (DynamicProperty p : type.getProperties()) {
				if ("entry".equals(p.getType()) && p.getEntryType().getAlias() != null) {
					saveEntry(obj, p);
				}
			}
		}
		return objs;
	}

	private static void saveEntry(DynamicObject obj, DynamicProperty entry) {
		DynamicObjectType et = entry.getEntryType();
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
		List<Object> kept = new ArrayList<>();
		kept.add(jdbc(obj.getDataEntityType().getPrimaryKey(), obj.getPkValue()));
		StringBuilder notIn = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			if (emptyPk(row.getPkValue())) {
				row.set("id", DB.genLongId(et.getAlias()));
			}
			row.set("seq", i + 1);
			Map<String, Object> extra = new HashMap<>();
			extra.put("FID", kept.get(0));
			merge(et.getAlias(), "FENTRYID", row, extra);
			kept.add(row.getPkValue());
			notIn.append(", ?");
		}
		DB.execute("DELETE FROM " + et.getAlias() + " WHERE FID = ?"
				+ (rows.isEmpty() ? "" : " AND FENTRYID NOT IN (" + notIn.substring(2) + ")"), kept.toArray());
	}

	private static void merge(String table, String key, DynamicObject obj, Map<String, Object> extra) {
		List<String> cols = new ArrayList<>(extra.keySet());
		List<Object> values = new ArrayList<>(extra.values());
		for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
			if (p.isStored() && p.getColumn() != null && !"entry".equals(p.getType())) {
				cols.add(p.getColumn());
				values.add(jdbc(p, obj.get(p.getName())));
			}
		}
		DB.execute("MERGE INTO " + table + " (" + String.join(", ", cols) + ") KEY (" + key + ") VALUES ("
				+ String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
	}

	public static void delete(DynamicObjectType type, Object[] pks) {
		if (pks == null || pks.length == 0) {
			return;
		}
		ensureTables(type.getMeta());
		Object[] ids = Arrays.stream(pks).map(pk -> jdbc(type.getPrimaryKey(), pk)).toArray();
		String in = String.join(", ", Collections.nCopies(ids.length, "?"));
		for (DynamicProperty p : type.getProperties()) {
			if ("entry".equals(p.getType()) && p.getEntryType().getAlias() != null) {
				DB.execute("DELETE FROM " + p.getEntryType().getAlias() + " WHERE FID IN (" + in + ")", ids);
			}
		}
		DB.execute("DELETE FROM " + type.getAlias() + " WHERE FID IN (" + in + ")", ids);
	}
}
