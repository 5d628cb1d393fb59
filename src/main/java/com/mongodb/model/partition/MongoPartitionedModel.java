/*
 * Spreads records of type K across collections named by date, one per day, month or year, and
 * keeps a "partition_master" collection with one row per partition: its name, its smallest and
 * largest _id, and its record count. create picks the collection from the record's date and builds
 * an ObjectId from that date as the _id. After a successful insert it refreshes that partition's
 * row. get, update and delete use those rows in reverse: getModelByKey reads the hex _id as a
 * number and takes the first partition whose range holds it. setDatabase must run first, because
 * it sets db, builds masterModel and loads the existing rows. getModel caches one MongoModel per
 * collection in dbMap.
 */
package com.mongodb.model.partition;

import com.mongodb.BasicDBObject;
import com.mongodb.api.APIModelService;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import common.api.APIResponse;
import common.api.APIStatus;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

public abstract class MongoPartitionedModel<K extends PartitionedModel> extends APIModelService<String, K> {
	private final static Logger LOGGER = Logger.getLogger(MongoPartitionedModel.class);

	public Class<K> type;
	private MongoDatabase db;
	/**
	 * When null at naming time, getNameFromDate sets it to MONTH for good.
	 */
	private PartitionType partitionType;
	private Map<String, MongoModel<K>> dbMap;
	/**
	 * In-memory copy of the master rows for this type; a copy-on-write list, so readers iterate it
	 * without locking while getModel appends.
	 */
	private List<PartitionMasterModel> partitionMaster;
	private MongoModel<PartitionMasterModel> masterModel;
	private String colName;

	public MongoPartitionedModel(Class<K> _type) {
		// The default base name is the lowercased simple class name; for a class Order the
		// collections become order_YYYY_MM and so on.
		this(_type, _type.getSimpleName().toLowerCase());
	}

	public MongoPartitionedModel(Class<K> _type, String colName) {
		this.type = _type;
		this.dbMap = new ConcurrentHashMap<>();
		this.partitionMaster = new CopyOnWriteArrayList<PartitionMasterModel>();
		this.colName = colName;
	}

	public boolean dbInited() {
		return this.db != null;
	}

	public void setDatabase(MongoDatabase _db, PartitionType _partitionType) {
		this.db = _db;
		this.partitionType = _partitionType;
		try{
			// The exception is ignored, so a collection that already exists does not stop setup.
			db.createCollection("partition_master");
		} catch (Exception ex) {

		}
		
		try{
			masterModel = new MongoModel<PartitionMasterModel>(PartitionMasterModel.class) {
				@Override
				public void initDB(MongoDatabase db) {
					MongoCollection<Document> coll = db.getCollection("partition_master");
					setCollection(coll);
					try{
						coll.createIndex(new BasicDBObject("model_name", 1));
					} catch (Exception ex) {

					}
				}
			};
			masterModel.initDB(db);
			PartitionMasterModel query = new PartitionMasterModel();
			// Master rows are matched on the class simple name, not on colName, so rows written by
			// getModel carry the same value.
			query.modelName = type.getSimpleName();
			// Loads every matching row; a non-OK result leaves the list as it was.
			APIResponse<PartitionMasterModel> queryResult = masterModel.query(query, 0, Integer.MAX_VALUE, false);
			if (queryResult.status == APIStatus.OK) {
				List<PartitionMasterModel> content = queryResult.getContent();
				for (PartitionMasterModel p : content) {
					this.partitionMaster.add(p);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	protected abstract MongoModel<K> initCollection(String colName, MongoDatabase db);

	/**
	 * Zero-padded names from the base name: with colName "order", month 3 of year Y gives
	 * "order_Y_03" under MONTH, "order_Y_03_DD" under DAY and "order_Y" under YEAR.
	 */
	public String getNameFromDate(Date value) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(value);
		if (partitionType == null) partitionType = PartitionType.MONTH;
		switch (partitionType) {
			case DAY:
				return String.format("%s_%04d_%02d_%02d", colName, calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH) + 1, calendar.get(GregorianCalendar.DAY_OF_MONTH));
			case MONTH:
				return String.format("%s_%04d_%02d", colName, calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH) + 1);
			case YEAR:
				return colName + "_" + calendar.get(GregorianCalendar.YEAR);
			default:
				break;
		}
		return type.getSimpleName();
	}

	public synchronized MongoModel<K> getModel(String colName) {
		// Builds the model for a collection on first use and records a master row if none exists
		// yet. Synchronized, so concurrent first uses record one row.
		MongoModel<K> model = this.dbMap.get(colName);
		if (model == null) {
			// Uses whatever db setDatabase stored; before that call it passes null.
			model  = this.initCollection(colName, this.db);
			this.dbMap.put(colName, model);
			PartitionMasterModel exist = null;
			for (PartitionMasterModel m : partitionMaster) {
				if (Objects.equals(m.collectionName, colName)) {
					exist = m;
					break;
				}
			}
			if (exist != null) {
				return model;
			}
			exist = new PartitionMasterModel();
			exist.count = 0L;
			exist.collectionName = colName;
			exist.modelName = type.getSimpleName();
			// If this create fails, the model leaves dbMap, so the next use tries again.
			APIResponse<PartitionMasterModel> createResult = this.masterModel.create(exist);
			if (createResult.status == APIStatus.OK) {
				// Keeps the row returned by create, which carries the _id that
				// updatePartitionMaster later updates by.
				this.partitionMaster.add(createResult.getFirst());
			} else {
				this.dbMap.remove(colName);
			}
			return model;
		}
		return model;
	}

	public MongoModel<K> getModel(Date date) {
		String name = this.getNameFromDate(date);
		return this.getModel(name);
	}

	/**
	 * Synchronized so refreshes of the master rows do not interleave; it reads the first and last
	 * record in the model's forward and reversed query order to get the partition's id range.
	 */
	private synchronized void updatePartitionMaster(MongoModel<K> model, boolean add) {
		APIResponse<K> getFirst = model.query(null, 0, 1, false);
		APIResponse<K> getLast = model.query(null, 0, 1, true);
		String colName = model.getCollectionName();
		this.getNameFromDate(new Date());
		this.partitionMaster.stream()
			.filter(m -> Objects.equals(m.collectionName, colName))
			.forEach(m -> {
				boolean needUpdate = false;
				if (getFirst.status == APIStatus.OK) {
					String realFirstId = getFirst.getFirst()._id;
					if (!Objects.equals(realFirstId, m.startId)) {
						m.startId = realFirstId;
						needUpdate = true;
					}
				} else {
					// An empty or failed lookup resets the range to "0", so getModelByKey then
					// matches this partition only for key 0.
					m.startId = "0";
					needUpdate = true;
				}
				if (getLast.status == APIStatus.OK) {
					String realLastId = getLast.getFirst()._id;
					if (!Objects.equals(realLastId, m.endId)) {
						m.endId = realLastId;
						needUpdate = true;
					}
				} else {
					m.endId = "0";
					needUpdate = true;
				}

				if (needUpdate) this.masterModel.update(m._id, m);

				// The count is recomputed with an empty filter and written on every call,
				// separately from the range write above.
				m.count = model.count(new Document());
				this.masterModel.update(m._id, m);
			});
	}

	public MongoModel<K> getModelByKey(String k) {
		if (this.partitionMaster.isEmpty()) {
			return null;
		}
		k = k.trim();
		// Keys are read as base-16 numbers, so a non-hex key throws; the callers' catch turns that
		// into an ERROR response.
		BigInteger number = new BigInteger(k, 16);
		for (PartitionMasterModel p : this.partitionMaster) {
			// Rows whose range has not yet been filled in are skipped; when ranges overlap, list
			// order decides which row wins.
			if (p.startId == null || p.endId == null) continue;
			BigInteger start = new BigInteger(p.startId, 16);
			BigInteger end = new BigInteger(p.endId, 16);

			if (number.compareTo(start) >= 0 && number.compareTo(end) <= 0) {
				return this.getModel(p.collectionName);
			}
		}
		return null;
	}

	/**
	 * Shared by all instances; genSeed yields 2, 3, and so on up to 65535, then 0, 1, 2, wrapping
	 * every 65536 calls.
	 */
	private static int seed = 1;

	private static synchronized int genSeed() {
		seed = (seed + 1) % 65536;
		return seed;
	}

	/**
	 * The timestamp comes from the record's date and not the clock, so ids fall inside their date
	 * partition's range. For example, getTime 5,000,999 ms gives timestamp 5000. The machine part
	 * is current milliseconds / 100000 mod 2^24, the process part is the thread hash mod 65536,
	 * and the counter part comes from genSeed. On failure the values are printed and null is
	 * returned.
	 */
	public ObjectId genIdFromDate(Date date) {
		int timestamp = (int) (date.getTime() / 1000L);
		long time = System.currentTimeMillis();
		int machine = (int) (time / 100000L % 0x1000000L);
		short process = (short) (Thread.currentThread().hashCode() % 65536);
		int rand = genSeed();
		try {
			return new ObjectId(timestamp, machine, process, rand);
		} catch (Exception ex) {
			System.out.println("Error: " + timestamp + " " + machine + " " + process + " " + rand);
			ex.printStackTrace();
			return null;
		}
	}

	public long newId() {
		String clName = this.getNameFromDate(new Date());
		MongoModel<K> model = this.getModel(clName);
		// Only counter-backed models hand out ids, keyed by the base name rather than the
		// partition name; otherwise the result is 0.
		if (model.isCounter()) {
			return model.newId(this.colName);
		}
		return 0;
	}

	@Override
	public APIResponse create(K newInstance) {
		try {
			// The date is filled in before the id is built, so the _id timestamp and the chosen
			// partition come from the same date.
			if (newInstance.date == null) {
				newInstance.date = new Date();
			}
			// A caller-supplied non-empty _id is kept as is.
			if (newInstance._id == null || newInstance._id.isEmpty()) {
				newInstance._id = this.genIdFromDate(newInstance.date).toHexString();
			}
			String clName = this.getNameFromDate(newInstance.date);
			MongoModel<K> model = this.getModel(clName);
			// A numeric id is assigned only for counter models and only when the caller left it
			// null.
			if (model.isCounter() && newInstance.id == null) {
				newInstance.id = model.newId(this.colName);
			}
			APIResponse<K> result = model.create(newInstance);
			// The master row is refreshed only after an OK insert, so a failed create leaves the
			// ranges unchanged.
			if (result.status == APIStatus.OK) {
				this.updatePartitionMaster(model, true);
			}
			return result;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse get(String key) {
		try {
			// NOT_FOUND when no partition range contains the key.
			MongoModel<K> model = this.getModelByKey(key);
			if (model == null) {
				return new APIResponse(APIStatus.NOT_FOUND, this.type.getSimpleName() + " with key " + key + " is not found.");
			}
			return model.get(key);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse update(String key, K value)  {
		try {
			MongoModel<K> model = this.getModelByKey(key);
			if (model == null) {
				return new APIResponse(APIStatus.NOT_FOUND, this.type.getSimpleName() + " with key " + key + " is not found.");
			}
			return model.update(key, value);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse delete(String key)  {
		try {
			MongoModel<K> model = this.getModelByKey(key);
			if (model == null) {
				return new APIResponse(APIStatus.NOT_FOUND, this.type.getSimpleName() + " with key " + key + " is not found.");
			}
			APIResponse result = model.delete(key);
			if (result.status == APIStatus.OK) {
				// After a successful delete the range and count are recomputed, and may reset to
				// "0" if the partition is now empty.
				this.updatePartitionMaster(model, false);
			}
			return result;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	@Override
	public APIResponse query(K query, long offset, long limit, boolean reverse) {
		try {
			// Until at least one partition row exists, every query reports NOT_FOUND.
			if (this.partitionMaster.isEmpty()) {
				return new APIResponse(APIStatus.NOT_FOUND, this.type.getSimpleName() + " is not found.");
			}
			MongoModel<K> model;
			if (query == null || query.date == null) {
				// Without a date, only the last row in partitionMaster is searched: rows loaded in
				// setDatabase come first, then rows appended by getModel.
				PartitionMasterModel master = this.partitionMaster.get(this.partitionMaster.size() - 1);
				model = this.getModel(master.collectionName);
			} else {
				String colName = this.getNameFromDate(query.date);
				model = this.getModel(colName);
			}
			return model.query(query, offset, limit, reverse);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}

	public APIResponse query(Date from, Date to, long offset, long limit, boolean reverse) {
		try {
			if (this.partitionMaster.isEmpty()) {
				return new APIResponse(APIStatus.NOT_FOUND, this.type.getSimpleName() + " is not found.");
			}
			Document doc = new Document("date",
				new BasicDBObject("$gte", from)
				.append("$lte", to));
			// Only the partition named by from is searched, with date filtered inclusively between
			// from and to.
			MongoModel<K> model = this.getModel(this.getNameFromDate(from));
			return model.queryMongoDB(doc, offset, limit, reverse);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
		}
	}
}
