/*
 * Checks each data row against a configured formula and adds a message on rows where the result
 * equals the error flag from getErrorWhenExpressIsTrue. preparePropertys parses the expression and
 * adds its variables to the loaded properties. initializeConfiguration then sets the message text,
 * parses the expression if that has not happened yet, checks that its fields exist and come from
 * one entry, and settles entityKey. validate evaluates the formula for each row and passes failing
 * rows to buildMessage, which builds the row-scoped text and field prompts. When the option
 * bos_fromFormViewOp is true, the expression is rebuilt as a tree and evaluated again, so only the
 * variables of the failing sub-conditions are reported.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.formula.VarValueParser;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.ValidPromtType;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.formula.excel.Visitor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 条件表达式合法性校验器
 * 
 * <pre>
 * 参数配置：
 * entitykey:校验单据中某个分录
 * description：校验描述，支持多语言。此项名称出现在错误提示中。
 * message：校验失败后提示消息，支持多语言。
 * express：校验规则表达式。不支持字段来自多个单据体。
 * </pre>
 *
 */
@SdkPublic
public class ConditionValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(ConditionValidator.class);
	/**
	 * Configuration key of the expression text. It is read by preparePropertys, and by
	 * initializeConfiguration when preparePropertys has not set expr.
	 */
	private static final String KEY_EXPRESS = "express";
	// 描述，支持多语言
	private LocaleString desc;
	// 表达式
	private String express;
	// 表达式对象
	private BOSExpression expr;

	/**
	 * Failure text placed in every row message. When it is missing or blank,
	 * initializeConfiguration replaces it with a localized default built from desc.
	 */
	private LocaleString message;

	private boolean exeById = false;

	/**
	 * initializeConfiguration overwrites any value stored here with the entry it resolves from the
	 * expression and the entitykey setting.
	 */
	@Override
	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	@Override
	public String getEntityKey() {
		return this.entityKey;
	}

	/**
	 * Adds every variable name of the expression to the property set returned by the superclass,
	 * so those fields are part of the prepared set. A syntax error aborts with a message from
	 * buildSyntaxErrMessage. The parsed expr is kept, which lets initializeConfiguration skip a
	 * second parse.
	 */
	@Override
	public java.util.Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();
		this.exeById = true;

		desc = LocaleString.fromMap((Map)getValidationValueByKey("description"));
		express = (String) getValidationValueByKey(KEY_EXPRESS);
		expr = new BOSExpression(this.express);
		if (expr.isError()) {
			throw new KDBizException(buildSyntaxErrMessage(expr.getErrMessage()));
		}
		set.addAll(expr.getVars());
		return set;
	}

	/**
	 * desc must be loaded before the default message is built and before any buildSyntaxErrMessage
	 * call, because both format it.
	 */
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		desc = LocaleString.fromMap((Map)getValidationValueByKey("description"));
		Object msg = getValidationValueByKey("message");
		if(msg!=null){
			message = LocaleString.fromMap((Map)msg);
		}
		
		if( message == null || StringUtils.isBlank(message.toString())){
			message = new LocaleString(String.format(ResManager.loadKDString("%s失败。", "ConditionValidator_0", "bos-mservice-operation", new Object[0]),desc.toString()));
		}
		
		
		// Covers the case where preparePropertys has not run before this method.
		if (this.expr == null) {
			express = (String) this.getValidationValueByKey(KEY_EXPRESS);
			expr = new BOSExpression(this.express);
			if (expr.isError()) {
				throw new KDBizException(buildSyntaxErrMessage(expr.getErrMessage()));
			}
		}
		// A parsed expression without a tree skips the field checks and leaves entityKey
		// unchanged.
		if (expr.getExpr() == null)
			return;

		// 校验表达式中的字段是否存在、是否来自同一个单据体
		FieldChecker fChecker = new FieldChecker(this.getValidateContext().getSubEntityType());
		fChecker.check(expr.getVars());
		if (fChecker.isNotExistsFields()) {
			throw new KDBizException(buildSyntaxErrMessage(String.format(ResManager.loadKDString("字段%s不存在", "ConditionValidator_1", "bos-mservice-operation", new Object[0]),
					StringUtils.join(fChecker.getNotExistsFields().toArray(), ","))));
		}
		if (fChecker.isOverEntry()) {
			throw new KDBizException(buildSyntaxErrMessage(
					String.format(ResManager.loadKDString("字段不允许来自于多个单据体(%s)", "ConditionValidator_2",  "bos-mservice-operation", new Object[0]), fChecker.getOverEntryNames("+"))));
		}

		// A blank setting takes the entry used by the expression's fields, and "billhead" or the
		// bill's own name selects the bill itself. Any other key is kept only if getAllEntities
		// knows it and the expression's fields come from it as an entry or sub-entry. Otherwise
		// the expression's entry is used; for example, an unknown key "x" gives
		// fChecker.getEntityKey().
		String entityKey = (String) this.getValidationValueByKey("entitykey");
		if (StringUtils.isBlank(entityKey)) {
			this.entityKey = fChecker.getEntityKey();
		} else if (!StringUtils.equals("billhead", entityKey)
				&& !StringUtils.equals(entityKey, this.getValidateContext().getSubEntityType().getName())) {
			EntityType sType = this.getValidateContext().getSubEntityType().getAllEntities().get(entityKey);
			if (sType == null) {
				this.entityKey = fChecker.getEntityKey();
			} else {
				// 如果entityKey配置不合法，返回表达式使用的单据体
				if (fChecker.getEntrys().contains(sType) || fChecker.getSubEntrys().contains(sType)) {
					this.entityKey = entityKey;
				} else {
					this.entityKey = fChecker.getEntityKey();
				}
			}
		} else {
			this.entityKey = this.getValidateContext().getSubEntityType().getName();
		}
	}

	@Override
	public void validate() {
		// Without rows or with a blank expression there is nothing to evaluate. express is set
		// only by preparePropertys or initializeConfiguration.
		if (this.dataEntities == null || this.dataEntities.length == 0 || StringUtils.isBlank(this.express)) {
			return;
		}
		// All rows are treated as having the type of the first row. The loop climbs its parents
		// because the row model needs both the row type's name and the main entity type.
		EntityType rootEntityType = (EntityType) dataEntities[0].getDataEntity().getDataEntityType();

		// 找到主实体
		EntityType cEntityType = rootEntityType;
		while (cEntityType.getParent() != null) {
			cEntityType = (EntityType) cEntityType.getParent();
		}

		RowDataModel rowModel = new RowDataModel(rootEntityType.getName(), (MainEntityType) cEntityType);

		ValidateExpressionContext expContext = new ValidateExpressionContext(rowModel, this.getValidateContext());
		// Reads the option variable bos_fromFormViewOp, defaulting to false. Only when it is true
		// does a failing row get the extra tree analysis of parserRuntimeErrVars.
		boolean abnormalPos = Boolean.parseBoolean(getOption().getVariableValue("bos_fromFormViewOp", "false"));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// One context object is reused across rows, so it is pointed at the current row and
			// row index before each evaluation.
			expContext.getRowDataModel().setRowContext(dataEntity.getDataEntity(), dataEntity.getRowIndex());

			Object exprValue = null;
			try {
				exprValue = CalcExprParser.getExpressionValue(expr, expContext, this.getValidateContext().getFuncLib());
			}catch (FormulaException e) {
			
				// A formula failure stops the whole validation instead of flagging one row. The
				// thrown text carries the engine message and the expression.
				log.error(e);
				StringBuilder builder = new StringBuilder();
				builder.append(
						String.format(
								ResManager.loadKDString("合法性校验器执行异常：%1$s（%2$s）", "ConditionValidator_6", "bos-mservice-operation", new Object[0]),
								e.getMessage(), express));
				throw new KDBizException(builder.toString());
			} 
			 
			// A null result raises no message for the row.
			if (exprValue != null) {
				boolean exprResult = (boolean) exprValue;
				// This is the same as exprResult == getErrorWhenExpressIsTrue(). With the flag
				// false, a row where the expression yields false is an error, for example "qty >
				// 0" with qty 0.
				if (this.getErrorWhenExpressIsTrue() && exprResult || !this.getErrorWhenExpressIsTrue() && !exprResult) {
					List<String> errVars = new ArrayList<>(10);
					if( abnormalPos) {
						 errVars.addAll(parserRuntimeErrVars(expContext));
					}
					// Falls back to every variable of the expression when the tree analysis was
					// skipped or found nothing. In that case buildMessage pins a field only if the
					// expression has exactly one variable.
					if (errVars.isEmpty() && expr != null) {
						errVars.addAll(expr.getVars());
					}
					String errMsg = buildMessage(dataEntity, rootEntityType, errVars);
					addMessage(dataEntity, errMsg, this.getErrorLevl());
				}
			}
		}
	}

	/**
	 * 解析表达式，找到错误字段
	 * 
	 * @param expContext
	 * @return
	 */
	private List<String> parserRuntimeErrVars(ValidateExpressionContext expContext) {
		 
		// Evaluates the expression a second time, node by node. Variable values come from the
		// current row context, the functions are created for the expression, and the formula text
		// is parsed again into a fresh tree. Any exception is logged and yields an empty list, and
		// validate then falls back to all variables.
		try {
			// 取表达式变量的值
			Map<String, Object> ctx = VarValueParser.getVarValues(expr, expContext);

			BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(expr.getFuncs(), this.getValidateContext().getFuncLib(), expContext);

			ExprTreeBuilder builder = new ExprTreeBuilder(FormulaEngine.parseFormula(this.express));
			builder.build();
			List<Expr> errNodes = new ArrayList<>(10);
			// If the tree cannot be built, an empty list is returned.
			if (builder.parserSuccess) {
				ExprTreeWapper root = builder.getRootTree();
				root.run(ctx, functions);
				// 查找路径（从根节点开始，如果左节点和右节点的结果都是boolean类型，继续）
				// 选出符合表达式预期的节点
				collectErrNode(root, this.getErrorWhenExpressIsTrue(), errNodes);
				// Example: with the flag false, take "a > 0 AND b > 0" with a 5 and b 0. The root
				// is false, so both children are visited; only "b > 0" is false, and the variables
				// under it are returned.
				return getErrVars(errNodes);
			} else {
				return new ArrayList<String>(3);
			}

		}catch (Exception e) {
			// 解析失败时不影响校验结果提示
			log.error(e); 
			return new ArrayList<String>(3);
		}
	}

	/**
	 * Formats the row message by entity kind: sub-entry, entry or header. Only when exactly one
	 * variable is blamed does it also add a FieldPos prompt for that field.
	 */
	private String buildMessage(ExtendedDataEntity dataEntity, EntityType rootEntityType, List<String> errVars) {
		List<String> tipsVars = new ArrayList<>(3);

		if (errVars != null) {
			tipsVars.addAll(errVars);
		}

		String errorMsg;
		if (rootEntityType instanceof SubEntryType) {
			EntityType parent = (EntityType) rootEntityType.getParent();
			// Rows are shown 1-based, so rowIndex 0 and subRowIndex 2 print as row 1 and row 3.
			errorMsg = String.format(
					ResManager.loadKDString("“%1$s”第“%2$s”行, “%3$s”第“%4$s”行, %5$s",
							"ConditionValidator_4", "bos-mservice-operation", new Object[0]),
					parent.getDisplayName().toString(), (dataEntity.getRowIndex() + 1), rootEntityType.getDisplayName().toString(),
					(dataEntity.getSubRowIndex() + 1), message.toString());
			if (tipsVars.size() == 1) {
				
				String var = tipsVars.get(0);
				// The prompt position depends on which entry owns the field. No entry gives a
				// position without a row, this sub-entry uses the sub-row index, and any other
				// entry uses the parent row index.
				String entryKey =  getEntryKeyByFieldKey( rootEntityType, var );
				if (StringUtils.isBlank(entryKey)) {
					addPromptInfo(new FieldPos(var, message.toString(),ValidPromtType.CONDITION.getType(), getValidatorId()));
				} else if (rootEntityType.getName().equalsIgnoreCase(entryKey)) {
					FieldPos fieldPos = new FieldPos(entryKey, dataEntity.getSubRowIndex(), var, message.toString(),ValidPromtType.CONDITION.getType(), getValidatorId());
					fieldPos.setFullMsg(errorMsg);
					addPromptInfo(fieldPos);
				} else {
					FieldPos fieldPos = new FieldPos(entryKey, dataEntity.getRowIndex(), var, message.toString(),ValidPromtType.CONDITION.getType(), getValidatorId());
					fieldPos.setFullMsg(errorMsg);
					addPromptInfo(fieldPos);
				}
			}
		} else if (rootEntityType instanceof EntryType) {
			errorMsg = String.format(
					ResManager.loadKDString("“%1$s”第“%2$s”行，%3$s", "ConditionValidator_5",
							"bos-mservice-operation", new Object[0]),
					rootEntityType.getDisplayName(), (dataEntity.getRowIndex() + 1), message.toString());
			if (tipsVars.size() == 1) {
				String var = tipsVars.get(0);
				// path[0] is the owning entry name, or null for a header field, and path[1] is the
				// field name.
				String[] path = getFieldPath(rootEntityType, var);
				if (StringUtils.isBlank(path[0])) {
					addPromptInfo(new FieldPos(path[1], message.toString(), ValidPromtType.CONDITION.getType(), getValidatorId()));
				} else {
					FieldPos fieldPos = new FieldPos(path[0], dataEntity.getRowIndex(), path[1], message.toString(),ValidPromtType.CONDITION.getType(), getValidatorId());
					fieldPos.setFullMsg(errorMsg);
					addPromptInfo(fieldPos);
				}
			}
		} else {
			// Header-level rows carry just the message, with no row prefix.
			errorMsg = String.format("%s", message.toString());
			if (tipsVars.size() == 1) {
				addPromptInfo(new FieldPos(tipsVars.get(0),  errorMsg, ValidPromtType.CONDITION.getType(), getValidatorId()));
			}
		}
		return errorMsg;
	}

	/**
	 * Maps a possibly dotted variable to its owning entry name and field name. Each segment is
	 * looked up in order on the main entity type, and the first that is an IFieldHandle is used;
	 * for example, "a.b" tries "a" and then "b". With no match the variable comes back unchanged
	 * and with no entry, and a field whose parent is the main entity also gets no entry.
	 */
	private String[] getFieldPath(EntityType rootEntityType, String var) {
		String[] result = new String[2];
		result[0] = null;
		result[1] = var;
		if (StringUtils.isBlank(var)) {
			return result;
		}
		String [] path = var.split("\\.");
		
		EntityType cEntityType = rootEntityType;
		while (cEntityType.getParent() != null) {
			cEntityType = (EntityType) cEntityType.getParent();
		}
		IDataEntityProperty property = null;
		for (int i = 0 ; i < path.length && property == null; i ++) {
			IDataEntityProperty entityItem = cEntityType.findProperty(path[i]);
			if (entityItem instanceof IFieldHandle) {
				property = entityItem;
			}
		}
		
		if (property == null) {
			return result;
		}
		result[1] = property.getName();
		if (property.getParent() instanceof MainEntityType) {
			return result;
		}
		result[0] = property.getParent().getName();
		return result;
	}

	/**
	 * Prefixes a parse or field error with the bill name, operation name, validator description
	 * and expression text.
	 */
	private String buildSyntaxErrMessage(String errContext) {
		return String.format(
				ResManager.loadKDString("%1$s-%2$s，%3$s的表达式(%4$s)：%5$s", "ConditionValidator_3",
						"bos-mservice-operation", new Object[0]),
				this.getValidateContext().getBillEntityType().getDisplayName().toString(), this.getOperationName(),
				desc.toString(), express, errContext );
	}

	/**
	 * 从当前节点开始收集结果等于matchValue的错误节点，AND、OR节点继续向子节点查找
	 * 
	 * @param cur
	 * @param matchValue
	 * @param errNodes
	 */
	private void collectErrNode(ExprTreeWapper cur, boolean matchValue, List<Expr> errNodes) {
		/**
		 * 1.如果不是Boolean或结果不匹配，则直接返回
		 * 2.如果叶子节点，则记录后返回
		 * 3.如果AND、OR节点，则继续查找子节点
		 */
		if (!cur.isBooleanNode || cur.getResult().booleanValue() != matchValue) {
			// A node whose result differs from matchValue cannot explain the error, so its whole
			// subtree is skipped.
			return;
		} else if  (  !( cur.getExpr() instanceof BinaryExpr ) ){
			//非二元表达式
			if (cur.getResult().booleanValue() == matchValue) {
				errNodes.add(cur.getExpr());
			}
			return;
		}
		BinaryExpr binaryExpr = (BinaryExpr) cur.getExpr();
		// 没有子节点或子节点不全为boolean结果时，视为叶子节点
		boolean isLeaf = cur.getChilds().isEmpty();
		for (ExprTreeWapper it : cur.getChilds()) {
			if (!it.isBooleanNode) {
				isLeaf = true;
				break;
			}
		}
		if (isLeaf) {
			if (cur.getResult().booleanValue() == matchValue) {
				errNodes.add(cur.getExpr());
			}
			return;
		}
		Operator operator = binaryExpr.getOperator();
		// Only AND and OR pass the blame down to their children. With matchValue false, a false
		// AND blames just its false children, while a false OR has all children false and blames
		// each one.
		if (operator == Operator.AND || operator == Operator.OR) {
			// 查找子节点
			for (ExprTreeWapper it : cur.getChilds()) {
				collectErrNode(it, matchValue, errNodes);
			}
		}else if (cur.getResult().booleanValue() == matchValue) {
			errNodes.add(cur.getExpr());
		}
	}

	/**
	 * Collects the symbol names under each blamed node, using a VerifyVisitor run against an empty
	 * MapExecuteContext and its invalid-symbol list. Names shared by two nodes are added once per
	 * node.
	 */
	private List<String> getErrVars(List<Expr> errNodes) {
		List<String> vars = new ArrayList<>(10);
		if (errNodes.isEmpty())
			return vars;
		// 查找errNodes下面的符号（变量）
		for (Expr it : errNodes) {
			VerifyVisitor varVisitor = new VerifyVisitor(new MapExecuteContext());
			it.accept(varVisitor);
			vars.addAll(varVisitor.getInvalidSymboList());
		}

		return vars;
	}

	/**
	 * Records the first visited expression and the distinct expressions in visit order.
	 * List.contains detects repeats, so expressions that are equal appear only once.
	 */
	static class ExprVisitor implements Visitor{
		// 保存的是访问顺序
		private List<Expr> sequence = new ArrayList<>(10);
		private Expr start;
		@Override
		public void visit(Expr expr) {
			if (start == null) {
				start = expr;
			}
			if (!sequence.contains(expr)) {
				sequence.add(expr);
			}
		}
	}

	/**
	 * Rebuilds a parent/child tree from a flat visit order. Every expression starts at level 1.
	 * Each node is attached under the nearest earlier node with the same level, and then every
	 * expression its own visit reaches moves one level deeper.
	 */
	static class ExprTreeBuilder {
		private List<Expr> gSequence = new ArrayList<>(10);
		private Map<Expr,Integer> gLevel= new HashMap<>(10);
		private Map<Expr, ExprTreeWapper> flatWapper = new HashMap<>(10);
		private Expr rootExpr;
		ExprTreeWapper rootTree;
		boolean parserSuccess = true;

		/**
		 * The root wrapper is registered first, so build reuses it rather than creating a second
		 * wrapper for the root.
		 */
		public ExprTreeBuilder(Expr expr) {
			this.rootExpr = expr;
			this.rootTree = new ExprTreeWapper(this.rootExpr);
			this.flatWapper.putIfAbsent(expr, rootTree);
		}

		public void build() {
			ExprVisitor visitor = new ExprVisitor();
			this.rootExpr.accept(visitor);
			for (Expr it : visitor.sequence) {
				gSequence.add(it);
				gLevel.put(it, 1);
				this.flatWapper.putIfAbsent(it, new ExprTreeWapper(it));
			}
			// A single-node expression needs no linking.
			if (this.gSequence.size() <= 1)
				return;

			/**
			 * 按访问顺序，将每个节点挂到前面最近的同层级节点下，并提升该节点及其下级节点的层级
			 */
			for (int i = 1; i < this.gSequence.size(); i++) {
				Expr next = this.gSequence.get(i);
				ExprTreeWapper nextWrapper = this.flatWapper.get(next);
				int lastLevel = this.gLevel.get(next);
				ExprVisitor subVisitor = new ExprVisitor();
				next.accept(subVisitor);
				List<Expr> subSequence = subVisitor.sequence;
				// 从i位元素开始往前找到，level等于该元素(next)的level
				int lIndex = i - 1;
				// Trace: take the visit order R, A, a1, B, where visiting A reaches A and a1. A
				// (level 1) goes under R, and A and a1 become level 2. a1 (level 2) goes under A
				// and becomes level 3. B (level 1) skips a1 and A and goes under R.
				while (lIndex >= 0) {
					if (lastLevel == this.gLevel.get(gSequence.get(lIndex))) {
						parserSuccess = true;
						break;
					}
					lIndex--;
					parserSuccess = false;
				}
				// If no earlier node has the same level, the order cannot be turned into a tree.
				// build stops, and getRootTree returns null.
				if (!parserSuccess) {
					return;
				} else {
					// 合并
					flatWapper.get(gSequence.get(lIndex)).addChild(nextWrapper);
					//更新子元素层级
					for (Expr sub : subSequence) {
						gLevel.put(sub, gLevel.get(sub) + 1);
					}
				}
			}
		}

		public ExprTreeWapper getRootTree() {
			if (this.parserSuccess) {
				return this.rootTree;
			}
			return null;
		}
	}

	/**
	 * Wraps one expression node with its evaluated result and its children. isBooleanNode becomes
	 * true only after setResult receives a Boolean.
	 */
	static class ExprTreeWapper{
		private Expr expr;
		private Object v;
		private ExprTreeWapper parent;
		private boolean isBooleanNode = false;
		private List<ExprTreeWapper> childs = new ArrayList<>(10);
		
		public ExprTreeWapper(Expr expr) {
			this.expr = expr;
		}

		public void addChild(ExprTreeWapper expr) {
			childs.add(expr);
			expr.parent = this;
		}

		public ExprTreeWapper getParent() {
			return parent;
		}

		public List<ExprTreeWapper> getChilds() {
			return childs;
		}

		public Expr getExpr() {
			return expr;
		}

		public void setResult(Object v) {
			this.v = v;
			this.isBooleanNode = (v instanceof Boolean);
		}

		/**
		 * Casting a non-Boolean result throws ClassCastException. collectErrNode reads this only
		 * after checking isBooleanNode.
		 */
		public Boolean getResult() {
			return (Boolean) v;
		}
		
		/**
		 * Evaluates this node on its own with the variable values and functions. It recurses into
		 * the children only when the result is Boolean, so subtrees under numeric or text nodes
		 * are never evaluated and stay non-boolean.
		 */
		public void run(Map<String, Object> varCtx,BOSUDFunction[] functions) {
			Object result  =  FormulaEngine.execExcelFormula(this.expr, varCtx, functions);
			setResult(result);
			if (this.isBooleanNode) {
				for(ExprTreeWapper child:this.childs) {
					child.run(varCtx, functions);
				}
			}
		}
	}

}
