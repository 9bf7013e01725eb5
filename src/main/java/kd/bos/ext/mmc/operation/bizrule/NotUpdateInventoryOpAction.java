/*
 * Writes a JSON marker onto bill entries and sub-entries that lists the inventory-dimension fields
 * to set to null, taken from manufacturing strategies. onPreparePropertys loads every field path
 * named by audited, enabled bd_manustrconfig rules for this bill, plus the marker fields.
 * beginOperationTransaction loads strategies that have not-update dimensions and builds one
 * dimension-to-field map per rule. Track-number rules (GZ001) run first, resolving strategies
 * through bd_tracknumber and recording the rows they handled in two shared id sets.
 * Material-inventory rules (GZ007) then resolve strategies through bd_materialinventoryinfo and
 * skip the entry rows already handled.
 */
package kd.bos.ext.mmc.operation.bizrule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 更新库存维度字段服务类
 *
 * Fills the entry-level "noupdateinvfields" and sub-entry "noupdateinvfields1" JSON markers.
 * They name the fields the save must set to null, taken from the manufacturing strategy that
 * the track number or the material inventory info points to.
 */
public class NotUpdateInventoryOpAction extends AbstractOpBizRuleAction {
	private static final Log log = LogFactory.getLog(NotUpdateInventoryOpAction.class);
	/**
	 * The same status "C", enable "1" and bill filter is applied to this entity in
	 * onPreparePropertys, beginOperationTransaction and getFieldMap.
	 */
	public static final String CONFIG_ENTITY = "bd_manustrconfig";

	/**
	 * Every field path from audited, enabled configs for this bill is loaded so that
	 * beginOperationTransaction can read it. Entry and sub-entry paths also add their marker
	 * fields here.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 设置初始化加载的字段，明细+子分录不是配置中的字段
		e.getFieldKeys().add("noupdateinvfields");
		// The elapsed time is logged at warn level when the method ends.
		Long startTime = System.currentTimeMillis();
		log.warn("--------NotUpdateInventoryOpAction BEGIN------------");
		// The bill's entity name is what config entries store in entryentity.billentity.
		String billid = this.billEntityType.getName();
		// 查询当前单据已审核且启用的配置
		QFilter qf = new QFilter("status", "=", "C");
		QFilter qf1 = new QFilter("enable", "=", "1");
		QFilter qf2 = new QFilter("entryentity.billentity", "=", billid);
		// Each row is one dimension/field pair from a matching config, and only the field column
		// is read below.
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), CONFIG_ENTITY,
				"entryentity.subentryentity.dimension.number dimension,"
						+ "entryentity.subentryentity.field field",
				new QFilter[] { qf, qf1, qf2 }, null);
		// 业务单据主类型
		MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(billid);
		// Top-level properties are used to tell entry paths from head fields by the first path
		// segment.
		DataEntityPropertyCollection entryProps = appBillMainType.getProperties();
		// A path without a dot is a head field and is added as-is.
		// "entryentity.subentryentity.lot" adds "entryentity.noupdateinvfields",
		// "subentryentity.noupdateinvfields1" and "subentryentity.lot".
		for (Row row : queryDataSet) {
			// 获取的是最底层子分录的字段
			String field = row.getString("field");
			// 如果字段为空跳过
			if (field == null) {
				// Config rows without a field path add nothing.
				continue;
			}
			// 查找field中的字段与fieldkeys中对比，将不在的补充出来
			int index = field.indexOf(".");
			// 如果是表头字段，下一个判断，取到表头字段数据
			if (index == -1) {
				// A head field has no dot and needs no marker, so it is loaded as written.
				e.getFieldKeys().add(field);
				continue;
			}
			// 获取的是表头字段(下一层级字段)
			String name = field.substring(0, index);
			// 获取下一层级的实体属性
			if (entryProps.get(name) instanceof EntryProp) {
				// 设置分录上与隔离的字段
				e.getFieldKeys().add(name + ".noupdateinvfields");
				// 动态属性项类型，用于获取实体属性集合
				DynamicObjectType propertyType = ((EntryProp) entryProps.get(name)).getDynamicCollectionItemPropertyType();
				// 动态属性项的实体属性集合
				DataEntityPropertyCollection entryProp = propertyType.getProperties();
				if (field.length() < index + 1) {
					continue;
				}
				// 获取的是子分录字段
				String substring = field.substring(index + 1, field.length());
				// A second dot means the remainder may start with a sub-entry. Its marker and its
				// path are then added relative to the entry, with ".id" removed so the base-data
				// field itself is loaded.
				if (substring.indexOf(".") != -1) {
					if (entryProp.get(substring.substring(0, substring.indexOf(".")))instanceof SubEntryProp) {
						// 设置子分录上与隔离的字段
						e.getFieldKeys().add(substring.substring(0, substring.indexOf(".")) + ".noupdateinvfields1");
						e.getFieldKeys().add(substring.replace(".id", ""));
						continue;
					}
				}
				// Entry-level paths keep their entry prefix, e.g. "entryentity.lot.id" becomes
				// "entryentity.lot". A three-part path whose middle segment is not a sub-entry
				// also ends here.
				e.getFieldKeys().add(field.replace(".id", ""));
			}
		}
		log.warn("--------NotUpdateInventoryOpAction END------------" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Runs before the operation transaction on the loaded bills and rewrites their markers in
	 * memory. It does nothing when no matching config exists or no strategy has not-update
	 * dimensions.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		Long startTime = System.currentTimeMillis();
		log.warn("--------NotUpdateInventoryOpAction beginOperationTransaction BEGIN------------");
		String billid = this.billEntityType.getName();
		// 查看当前节点是否开启该功能，没开启就退出
		QFilter qf = new QFilter("status", "=", "C");
		QFilter qf1 = new QFilter("enable", "=", "1");
		QFilter qf2 = new QFilter("entryentity.billentity", "=", billid);
		// This exists check avoids loading strategies for bills with no configured rule.
		boolean exists = QueryServiceHelper.exists(CONFIG_ENTITY, new QFilter[] { qf, qf1, qf2 });
		if (!exists) {
			return;
		}
		// 根据策略配置单，获取相应的配置信息,查询出不更新的库存维度
		QFilter qf3 = new QFilter("noupdateinvdim.fbasedataid", "is not null", null);
		List<QFilter> qfs = new ArrayList<>(4);
		qfs.add(qf);
		qfs.add(qf1);
		qfs.add(qf3);
		// Strategies are not bill-specific, so only status, enable and a non-empty noupdateinvdim
		// are filtered.
		DynamicObject[] load = BusinessDataServiceHelper.load("bd_manustrategy", "id,noupdateinvdim",
				qfs.toArray(new QFilter[0]));
		// 存储获取到的数据
		Map<Object, List<String>> map = new HashMap<>(load.length);
		// The map keys strategy primary keys to the numbers of their not-update dimensions. Rows
		// read later look up their strategy id in it.
		for (DynamicObject obj : load) {
			List<String> invisolationList = obj.getDynamicObjectCollection("noupdateinvdim").stream()
					.map(x -> x.getString("fbasedataid.number")).collect(Collectors.toList());
			map.put(obj.getPkValue(), invisolationList);

		}
		// 不更新库存配置信息为空，直接跳过
		if (map.isEmpty()) {
			// With no strategy to apply, no marker would be written, so the passes are skipped.
			return;
		}
		// 获取字段映射关系
		List<Map<String, String>> fieldMapList = getFieldMap();
		// 业务单据主类型
		MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(billid);
		DataEntityPropertyCollection properties = appBillMainType.getProperties();
		DynamicObject[] datas = e.getDataEntities();
		// These sets are filled by the track-number pass. The material pass checks updateEntryIds
		// to skip entries whose marker the track-number pass already wrote, and checks
		// updateSubEntryIds for sub-entries.
		Set<Long>updateEntryIds=new HashSet<>(16);
		Set<Long>updateSubEntryIds=new HashSet<>(16);
		// Every rule is passed, and dealDataByManuStrAssign returns at once for rules without a
		// GZ001 mapping.
		for (Map<String, String> fieldMap : fieldMapList) {
			// 处理指派策略规则
			dealDataByManuStrAssign(datas, billid, map, fieldMap, appBillMainType, properties,updateEntryIds,updateSubEntryIds);
		}
		// 物料库存信息处理
		for (Map<String, String> fieldMap : fieldMapList) {
			// Only rules that map the GZ007 dimension are resolved through material inventory
			// info.
			if (!fieldMap.containsKey("GZ007")) {
				continue;
			}
			Map<String,String> headMap=new HashMap<>(8);
			Map<String,String> entryMap=new HashMap<>(8);
			// 获取第一层级字段和第二成级字段字段
			Map<String, String> entryEntityMap = getEntryFields(headMap,entryMap,fieldMap, properties);
			DynamicObject[] objArr=e.getDataEntities();
			String entryName=entryEntityMap.get("entry");
			String subentryName=entryEntityMap.get("subentry");
			// 用于存储物料信息表id
			Set<Object> set = new HashSet<>(8);
			for (DynamicObject obj : objArr) {
				// When the GZ007 field is on the head, the bill contributes no ids.
				if(headMap.containsKey("GZ007")) {
					continue;
				}
				DynamicObjectCollection col=obj.getDynamicObjectCollection(entryName);
				col.forEach(entry->{
					// An empty subentryName means the rule's fields are read on the entry row
					// itself.
					if("".equals(subentryName)) {
						String materialInv = entryMap.get("GZ007");
						set.add(entry.get(materialInv + ".id"));
					}else{
						DynamicObjectCollection subCol=entry.getDynamicObjectCollection(subentryName);
						subCol.forEach(subEntry->{
							String materialInv = entryMap.get("GZ007");
							// 去掉子分录前缀
							if (materialInv.startsWith(subentryName)) {
								// entryMap values still carry the sub-entry prefix, which must be
								// removed to read the field on the sub-entry row, e.g.
								// "subentryentity.matinv" becomes "matinv".
								materialInv = materialInv.replace(subentryName + ".", "");
							}
							set.add(subEntry.get(materialInv + ".id"));
						});
					}
				});
			}
			// 根据物料信息表id查询策略配置单id
			Map<Long, Long> manuMap = new HashMap<>(8);
			// A single query for every collected id maps material info id to strategy id.
			DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"bd_materialinventoryinfo", "id,manustrategy", new QFilter[] { new QFilter("id", "in", set) },
					null);
			for (Row row : queryDataSet) {
				manuMap.put(row.getLong("id"), row.getLong("manustrategy"));
			}
			
			// 根据map中的value来更新，根据策略配置单更新不更新字段
			for(DynamicObject obj:objArr) {
				if(headMap.containsKey("GZ007")) {
					 obj.getDynamicObject(headMap.get("GZ007"));
					 continue;
				}
				DynamicObjectCollection col=obj.getDynamicObjectCollection(entryName);
				// fieldList and data are reused for every row, and both are cleared before each
				// fill.
				List<String> fieldList=new ArrayList<>(2);
				//用于处理json数据
				Map<String, List<String>> data=new HashMap<>(1);
				col.forEach(entry->{
					
					 if ("".equals(subentryName)) {
						 // 跟踪号规则已处理过的分录不再处理
						if(!updateEntryIds.isEmpty()&& updateEntryIds.contains(entry.get("id"))){
							return ;
						}
						 // Entry types without the marker property are left untouched.
						 if (!entry.getDataEntityType().getProperties().containsKey("noupdateinvfields")) {
								
								return;
						}
							String materialInv = entryMap.get("GZ007");
							// manuStrategy is null when the row's id is not in manuMap. The row
							// then keeps the empty marker set next.
							Long manuStrategy=manuMap.get(entry.get(materialInv + ".id"));
							// The marker is reset first, so a strategy whose dimensions match no
							// field of this rule leaves an empty string.
							entry.set("noupdateinvfields", "");
						    if(map.get(manuStrategy)!=null) {
						    	// 不更新字段列表
							    List<String> list = map.get(manuStrategy);
							    data.clear();
							    fieldList.clear();
							    // Dimension numbers that this rule does not map to a field are
							    // dropped.
							    for(String number:list) {
							    	if(entryMap.get(number)!=null) {
							    		fieldList.add(entryMap.get(number));
							    	}
							    } 
							    if(!fieldList.isEmpty()) {
							    	data.put("setnull", fieldList);
							    	// For example, a strategy listing one dimension that the rule
							    	// maps to "entryentity.lot" has entryMap value "lot", which
							    	// gives {"setnull":["lot"]}.
							    	String jsonString = JSON.toJSONString(data);
							    	entry.set("noupdateinvfields",jsonString);
							    }
							  
						    }
					 }else{
						    // 有子分录的情况
							DynamicObjectCollection subCol=entry.getDynamicObjectCollection(subentryName);
						    for(DynamicObject subEntry:subCol){
						    	// 跟踪号规则已处理过的子分录不再处理
						    	if(!updateSubEntryIds.isEmpty()&&updateSubEntryIds.contains(subEntry.get("id"))){
						    		continue;
						    	}
						    	
								// Sub-entry types without the marker property are left untouched.
								if (!subEntry.getDataEntityType().getProperties().containsKey("noupdateinvfields1")) {
									continue;
								}
								String materialInv = entryMap.get("GZ007");
								// 去掉子分录前缀
								if (materialInv.startsWith(subentryName)) {
									materialInv = materialInv.replace(subentryName + ".", "");
								}
								// As at the entry level, a missing id yields a null strategy, and
								// only the empty marker is written.
								Long manuStrategy=manuMap.get(subEntry.get(materialInv + ".id"));
							    subEntry.set("noupdateinvfields1", "");
							   if(map.get(manuStrategy)!=null) {
							    	// 不更新字段列表
								    List<String> list = map.get(manuStrategy);
								    data.clear();
								    fieldList.clear();
								    for(String number:list) {
								    	if(entryMap.get(number)!=null) {
								    		// Field names are made relative to the sub-entry, e.g.
								    		// "subentryentity.lot" becomes "lot".
								    		fieldList.add(entryMap.get(number).replace(subentryName + ".", ""));
								    	}
								    } 
								    if(!fieldList.isEmpty()) {
								    	data.put("setnull", fieldList);
								    	String jsonString = JSON.toJSONString(data);
								    	subEntry.set("noupdateinvfields1",jsonString);
								    }					      
							   }	
						    }
					 }
				});
			}
		}
       
		
		log.warn("--------NotUpdateInventoryOpAction beginOperationTransaction END------------" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Handles one rule with a GZ001 mapping: it collects the track-number ids on every entry or
	 * sub-entry and maps them to strategies through bd_tracknumber. It then writes markers and
	 * records the ids of the rows it wrote into the two sets that the caller hands to the material
	 * pass.
	 */
	private void dealDataByManuStrAssign(DynamicObject[] datas, String billNumber, Map<Object, List<String>> map,
			Map<String, String> fieldMap, MainEntityType appBillMainType,
			DataEntityPropertyCollection properties,Set<Long>updateEntryIds,Set<Long>updateSubEntryIds) {
		// Rules without a track-number mapping belong to other passes.
		if (!fieldMap.containsKey("GZ001")) {
			return;
		}
		Map<String,String> headMap=new HashMap<>(8);
		Map<String,String> entryMap=new HashMap<>(8);
		// 获取第一层级字段和第二成级字段字段
		Map<String, String> entryEntityMap = getEntryFields(headMap,entryMap,fieldMap, properties);
		
		String entryName=entryEntityMap.get("entry");
		String subentryName=entryEntityMap.get("subentry");
		// 用于存储跟踪号id
		Set<Object> set = new HashSet<>(8);
		for (DynamicObject obj : datas) {
			// A head-level track number contributes no ids.
			if(headMap.containsKey("GZ001")) {
				continue;
			}
			DynamicObjectCollection col=obj.getDynamicObjectCollection(entryName);
			col.forEach(entry->{
				if("".equals(subentryName)) {
					String tracknumberStr = entryMap.get("GZ001");
					set.add(entry.get(tracknumberStr + ".id"));
				}else{
					DynamicObjectCollection subCol=entry.getDynamicObjectCollection(subentryName);
					subCol.forEach(subEntry->{
						String tracknumberStr = entryMap.get("GZ001");
						// 去掉子分录前缀
						if (tracknumberStr.startsWith(subentryName)) {
							tracknumberStr = tracknumberStr.replace(subentryName + ".", "");
						}
						// Sub-entry paths in entryMap carry the sub-entry prefix, which is
						// stripped before the track-number id is read.
						set.add(subEntry.get(tracknumberStr + ".id"));
					});
				}
			});
		}
		// 根据跟踪号id查询策略配置单id
		Map<Long, Long> manuMap = new HashMap<>(8);
		// One query maps every collected track-number id to its strategy id.
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_tracknumber",
				"id,manustrategy", new QFilter[] { new QFilter("id", "in", set) }, null);
		for (Row row : queryDataSet) {
			manuMap.put(row.getLong("id"), row.getLong("manustrategy"));
		}
		
		// 根据map中的value来更新，根据策略配置单更新不更新字段
		for(DynamicObject obj:datas) {
			if(headMap.containsKey("GZ001")) {
				obj.getDynamicObject(headMap.get("GZ001"));
				continue;
			}
			DynamicObjectCollection col=obj.getDynamicObjectCollection(entryName);
			List<String> fieldList=new ArrayList<>(2);
			//用于处理json数据
			Map<String, List<String>> data=new HashMap<>(1);
			// Markers are written row by row, and fieldList and data are cleared before each use.
			for(DynamicObject entry:col){
				
				 if ("".equals(subentryName)) {
					 if (!entry.getDataEntityType().getProperties().containsKey("noupdateinvfields")) {
							
							continue;
					}
						String tracknumberStr = entryMap.get("GZ001");
						// Rows with no track number, or one not found, default to 0 and are
						// skipped. Their marker and id are left unrecorded, so the material pass
						// can still handle them.
						Long manuStrategy=manuMap.getOrDefault(entry.get(tracknumberStr + ".id"),0L);
						if(manuStrategy==null||manuStrategy==0) {
							//map中找不到的时候设置为0
							continue;
						}
						entry.set("noupdateinvfields", "");
						// Recorded only after a strategy was found, and before checking whether
						// the strategy lists dimensions.
						updateEntryIds.add(entry.getLong("id"));
					    if(map.get(manuStrategy)!=null) {
					    	// 不更新字段列表
						    List<String> list = map.get(manuStrategy);
						    data.clear();
						    fieldList.clear();
						    for(String number:list) {
						    	if(entryMap.get(number)!=null) {
						    		fieldList.add(entryMap.get(number));
						    	}
						    } 
						    if(!fieldList.isEmpty()) {
						    	data.put("setnull", fieldList);
						    	String jsonString = JSON.toJSONString(data);
						    	entry.set("noupdateinvfields",jsonString);
						    }
					    }
				 }else{
					    // 有子分录的情况
						DynamicObjectCollection subCol=entry.getDynamicObjectCollection(subentryName);
					    // Sub-entries follow the same flow, with field names made relative to the
					    // sub-entry.
					    for(DynamicObject subEntry:subCol){
							if (!subEntry.getDataEntityType().getProperties().containsKey("noupdateinvfields1")) {
								continue;
							}
							String tracknumberStr = entryMap.get("GZ001");
							// 去掉子分录前缀
							if (tracknumberStr.startsWith(subentryName)) {
								tracknumberStr = tracknumberStr.replace(subentryName + ".", "");
							}
							Long manuStrategy=manuMap.getOrDefault(subEntry.get(tracknumberStr + ".id"),0L);
							if(manuStrategy==null||manuStrategy==0) {
								//map中找不到的时候设置为0
								continue;
							}
						    subEntry.set("noupdateinvfields1", "");
						    // Lets the material pass skip this sub-entry.
						    updateSubEntryIds.add(subEntry.getLong("id"));
						   if(map.get(manuStrategy)!=null) {
						    	// 不更新字段列表
							    List<String> list = map.get(manuStrategy);
							    data.clear();
							    fieldList.clear();
							    for(String number:list) {
							    	if(entryMap.get(number)!=null) {
							    		// E.g. "subentryentity.lot" is written as "lot" in the
							    		// sub-entry marker.
							    		fieldList.add(entryMap.get(number).replace(subentryName + ".", ""));
							    	}
							    } 
							    if(!fieldList.isEmpty()) {
							    	data.put("setnull", fieldList);
							    	String jsonString = JSON.toJSONString(data);
							    	subEntry.set("noupdateinvfields1",jsonString);
							    }					      
						   }	
					    }
				 }
			}
		}
	}

	/**
	 * 获取表头和分录字段，没有子分录返回空字符串
	 * @param headMap   属性值为一级的字段--key库存维度名称，value字段
	 * @param entryMap   属性值为二级的字段--key库存维度名称，value字段
	 * @param fieldMap 每条规则组成的字段map--key库存维度名称，value字段
	 * @param properties 数据实体主类元数据属性集合
	 * @return  返回包含一级字段和二级字段的map，如 entry为一级实体value值，subentry为二级实体value值
	 */
	private Map<String, String> getEntryFields(Map<String,String> headMap,Map<String,String> entryMap,
							 Map<String, String> fieldMap, DataEntityPropertyCollection properties) {
		// The defaults are empty strings, which callers compare with "" to choose between entry
		// and sub-entry handling.
		String entryEntityName = "";
		String subEntryEntityName = "";
		String name="";
		// 获取第一层级字段和第二级字段字段
		for (Map.Entry<String, String> en : fieldMap.entrySet()) {
			// Mappings with an empty field path are not classified.
			if (en == null || StringUtils.isEmpty(en.getValue())) {
				continue;
			}
	           // 查找field中的字段与fieldkeys中对比，将不在的补充出来
	       		int index = en.getValue().indexOf(".");
	           // 如果是表头字段，下一个判断，取到表头字段数据
	      		if (index < 0) {
	       	       // A path without a dot is a head field.
	       	       headMap.put(en.getKey(), en.getValue());
	        	   continue;
	       	    }
	      		// 获取的是第一层级实体(下一层级字段)
	         	String substring = en.getValue().substring(0, index);

			// 获取下一层级的实体属性
			if (properties.get(substring) instanceof EntryProp) {

				// 属性值为二级的字段
				// entryMap values drop only the entry prefix. "entryentity.subentryentity.lot"
				// is stored as "subentryentity.lot".
				entryMap.put(en.getKey(),en.getValue().substring(index + 1, en.getValue().length()));
				// Each mapping on an entry overwrites this name, so the value comes from the last
				// such mapping that the HashMap iteration yields.
				entryEntityName=substring;
				name = en.getValue().substring(index + 1, en.getValue().length());
				// 动态属性项类型，用于获取实体属性集合
				DynamicObjectType propertyType = ((EntryProp)properties.get(substring)).getDynamicCollectionItemPropertyType();
				// 动态属性项的实体属性集合
				DataEntityPropertyCollection entryProp = propertyType.getProperties();
				// 获取的是子分录字段
				if (entryProp.get(name.indexOf(".") != -1 ? name.substring(0, name.indexOf(".")) : name) instanceof SubEntryProp) {
					// E.g. name "subentryentity.lot" yields "subentryentity" when that property is
					// a SubEntryProp. A name without a dot is checked whole.
					subEntryEntityName= name.indexOf(".") != -1 ? name.substring(0, name.indexOf(".")) : name;
				}
			}else{
				// A dotted path whose first segment is not an entry is treated as a head field.
				headMap.put(en.getKey(), en.getValue());
			}
		}
	
		// The fixed keys "entry" and "subentry" are read by both passes in
		// beginOperationTransaction.
		Map<String,String> map=new HashMap<>(2);
		map.put("entry", entryEntityName);
		map.put("subentry", subEntryEntityName);
		return map;

	}

	/**
	 * 获取字段映射关系，每条规则组成的字段map，用于前面处理
	 * 
	 * @return 字段映射关系
	 */
	private List<Map<String, String>> getFieldMap() {
		// 查询出单据类型是当前单据类型的规则
		QFilter qf = new QFilter("status", "=", "C");
		QFilter qf1 = new QFilter("enable", "=", "1");
		QFilter qf2 = new QFilter("entryentity.billentity", "=", this.billEntityType.getName());
		// 字段映射关系列表
		List<Map<String, String>> fieldMapList = new ArrayList<>();
		// loadSingle returns one config matching the same audited, enabled and bill filter used
		// elsewhere.
		DynamicObject load = BusinessDataServiceHelper.loadSingle(CONFIG_ENTITY,
				"entryentity.domain,entryentity.billentity," + "entryentity.subentryentity,"
						+ "subentryentity.dimension,subentryentity.field",
				new QFilter[] { qf, qf1, qf2 });
		DynamicObjectCollection col = load.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : col) {
			// Only config entries for this bill become rules, one field map per entry.
			if (!this.billEntityType.getName().equals(entry.getString("billentity.id"))) {
				continue;
			}
			Map<String, String> fieldMap = new HashMap<>(entry.getDynamicObjectCollection("subentryentity").size());
			entry.getDynamicObjectCollection("subentryentity").forEach(subEntry -> fieldMap
					.put(subEntry.getString("dimension.number"), subEntry.getString("field").replace(".id", "")));
			fieldMapList.add(fieldMap);
		}
		// Rule order follows the config entry order, which fixes the order of the passes in
		// beginOperationTransaction.
		return fieldMapList;
	}
}
