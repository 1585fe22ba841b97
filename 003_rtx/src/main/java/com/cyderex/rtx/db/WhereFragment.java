/*
 * Builds the text of an HQL where clause from a list of fragments and collects the named parameter
 * values that text refers to. A CompositeFragment calls expand on each child in turn. Each child
 * writes its bound values into the shared hqlParams map and returns its piece of text, or null
 * when it cannot be built, or the element's impliedText as a fallback. The parametric subclasses
 * read their settings from the attributes of a dom4j element. Constant values from the "value"
 * attribute are worked out once in the constructor. Other values are read from localContext by the
 * "param" name on each expand.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Base type for one piece of a where clause: expand turns it into text, and the two list methods
 * report which localContext keys it reads.
 */
public abstract class WhereFragment {

	/**
	 * Used by In and MultiIn to detect a nested subquery; the surrounding spaces mean only a
	 * separate lower-case "where" word matches.
	 */
	private static final String WHERE_TOKEN = " where ";

	public abstract List getParameters();

	public abstract List getImpliedParameters();

	/**
	 * Puts the values for every named parameter in the returned text into hqlParams. A null return
	 * tells CompositeFragment to drop the whole clause.
	 */
	public abstract String expand(Map hqlParams,
			HibernateService hbService,
			Map localContext,
			Map sessionContext);

	/**
	 * Joins its children's expansions in the order they were added.
	 */
	public static final class CompositeFragment extends WhereFragment {
		private List<WhereFragment> fragments;
		/**
		 * Filled in addFragment from each child's list at the time it is added, so it reflects the
		 * children's state when they were added.
		 */
		private List impliedParams = new ArrayList();

		public CompositeFragment() {
			fragments = new ArrayList<WhereFragment>();
		}

		public String expand(Map hqlParams,
				HibernateService hbService,
				Map localContext,
				Map sessionContext) {
			StringBuffer buf = new StringBuffer();
			for (Iterator i = fragments.iterator(); i.hasNext();) {
				WhereFragment fragment = (WhereFragment) i.next();
				String fragmentText = fragment.expand(hqlParams,
						hbService,
						localContext,
						sessionContext);
				// A single child that cannot be built makes the whole composite return null.
				if (fragmentText == null) {
					return null;
				}
				// When a parametric child's output equals its impliedText, that text alone is
				// returned. Text already buffered and all later children are dropped. For example,
				// ["a.x = 1 and ", child returning impliedText "1=1"] gives "1=1". The test is
				// plain string equality, so a normal expansion that happens to equal impliedText
				// also ends the loop.
				if (fragment instanceof ParametricFragment) {
					String impliedText = ((ParametricFragment) fragment).queryInput
							.attributeValue("impliedText");
					if (fragmentText.equals(impliedText)) {
						return fragmentText;
					}
				}
				buf.append(fragmentText);
			}
			return buf.toString();
		}

		public List getImpliedParameters() {
			return impliedParams;
		}

		public List getParameters() {
			// The size is only a capacity hint; each child can add zero, one or several names.
			List parameters = new ArrayList(fragments.size() * 2);
			for (Iterator i = fragments.iterator(); i.hasNext();) {
				WhereFragment fragment = (WhereFragment) i.next();
				parameters.addAll(fragment.getParameters());
			}
			return parameters;
		}

		public void addFragment(WhereFragment fragment) {
			fragments.add(fragment);
			impliedParams.addAll(fragment.getImpliedParameters());
		}
	}

	/**
	 * Literal text with no parameters; expand always returns it unchanged.
	 */
	public static final class Text extends WhereFragment {
		private String text;

		public Text(String text) {
			this.text = text;
		}

		public String expand(Map hqlParams,
				HibernateService hbService,
				Map localContext,
				Map sessionContext) {
			return this.text;
		}

		public List getImpliedParameters() {
			return Collections.EMPTY_LIST;
		}

		public List getParameters() {
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Holds the element attributes shared by all value-binding fragments.
	 */
	public static abstract class ParametricFragment extends WhereFragment {
		protected String text;
		protected Element queryInput;
		protected String id;
		protected Class javaType;
		protected boolean implied;

		public ParametricFragment(String text, Element queryInput) {
			// queryInput cannot be null
			this.text = text;
			this.queryInput = queryInput;
			// Used as the HQL named-parameter name, or as the prefix of generated names such as
			// id_0_.
			this.id = queryInput.attributeValue("id");
			// Target class for ConvertUtils when string inputs are turned into typed values.
			this.javaType = BeanHelper.getJavaClass(queryInput.attributeValue("type"));
			// Only the exact attribute value "true" enables the impliedText fallback.
			this.implied = queryInput.attributeValue("implied", "").equals("true");
		}

	}

	/**
	 * Binds a list of values to an "in (?)" clause, and splits very long lists into several in
	 * clauses.
	 */
	public static final class In extends ParametricFragment {

		private String param;
		private String function;
		private Object[] constValues;
		private List impliedParams;
		/**
		 * Zero means not yet read. It is loaded from configuration on the first expand that has a
		 * non-null hbService, and stays at -1 once that read yields no valid number. A value of
		 * zero or less disables splitting.
		 */
		private int maxCardinality;
		private String nestedQuery;
		private String booleanOperator;
		private Transformer transformer;
		/**
		 * Original text with "?" still in place, used as the template for each chunk's in clause.
		 */
		private String baseText;

		public In(String text, Element queryInput, RTXManager mgr) throws RTXException {
			// Each "?" becomes ":id", e.g. "x.code in (?)" with id "codes" becomes "x.code in
			// (:codes)".
			super(StringUtils.replace(text,
					"?",
					new StringBuffer(":").append(queryInput.attributeValue("id")).toString()),
				queryInput);
			this.baseText = text;
			this.maxCardinality = 0;
			this.booleanOperator = " or ";
			// For "x.id in (select y.id from Y y where y.code in (?))", nestedQuery becomes "x.id
			// in (select y.id from Y y where $$IN_CLAUSE$$)" and baseText becomes "y.code in (?)".
			// The last character of the text is taken as the subquery's closing parenthesis.
			int whereIndex = text.indexOf(WHERE_TOKEN);
			if (whereIndex > 0) {
				this.nestedQuery = new StringBuffer(baseText.substring(0,
						whereIndex + WHERE_TOKEN.length())).append("$$IN_CLAUSE$$)").toString();
				this.baseText = baseText.substring(whereIndex + WHERE_TOKEN.length(),
						baseText.length() - 1);
			}
			else {
				// For "not in", chunks are joined with and, so a value must be outside every
				// chunk. Otherwise they are joined with or. A nested query always keeps or.
				this.booleanOperator = text.indexOf(" not in") > 0 ? " and " : " or ";
			}
			String value = queryInput.attributeValue("value", "");
			param = queryInput.attributeValue("param");
			function = queryInput.attributeValue("function", "");
			if (!function.equals("") && !function.equals("upper")) {
				throw new IllegalArgumentException(new StringBuffer("Unrecognized function: ").append(function).toString());
			}
			if (!value.equals("")) {
				// Empty tokens are kept, so "A||B" yields three entries before conversion to an
				// array of javaType.
				constValues = (Object[]) ConvertUtils.convert(StringUtils.splitPreserveAllTokens(
						value,
						'|'), javaType);
				// Upper-casing only applies when the conversion produced a String array.
				if (function.equals("upper") && constValues instanceof String[]) {
					for (int i = 0; i < constValues.length; i++) {
						constValues[i] = StringUtils.upperCase((String) constValues[i]);
					}
				}
			}
			if (implied) {
				impliedParams = new ArrayList(1);
				impliedParams.add(param);
			}
			else {
				impliedParams = Collections.EMPTY_LIST;
			}
			// When the linked model attribute is a password with a crypt algorithm, values are
			// encrypted so they can match stored ciphertext. Upper-casing happens first.
			String attrId = queryInput.attributeValue("attribute");
			if (!StringUtils.isBlank(attrId)) {
				ModelService ms = mgr.getModelService();
				if ("password".equals(ms.getAttributeProperty(attrId, "type"))) {
					String algorithm = ms.getAttributeProperty(attrId, "cryptAlgorithm");
					if (!StringUtils.isBlank(algorithm)) {
						transformer = new PasswordTransformer(CryptHelper.getCryptAlgorithm(algorithm));
					}
				}
				// Constant values are encrypted once here, so expand binds them as they are.
				if (transformer != null && !ArrayUtils.isEmpty(constValues)) {
					Object[] temp = new Object[constValues.length];
					for (int i = 0; i < constValues.length; i++)
						temp[i] = transformer.transform(constValues[i]);
					constValues = temp;
					return;
				}

			}
		}

		public List getImpliedParameters() {
			return impliedParams;
		}

		public List getParameters() {
			List parameters = new ArrayList(1);
			parameters.add(param);
			return parameters;
		}

		public String expand(Map hqlParams,
				HibernateService hbService,
				Map localContext,
				Map sessionContext) {
			// Constant values are bound as one array and are never split into chunks.
			if (constValues != null) {
				hqlParams.put(id, constValues);
				return text;
			}
			Object value = localContext.get(param);
			// A null value, an empty array or an empty string counts as no input.
			if (!BeanHelper.isNullOrEmptyArray(value) && !"".equals(value)) {
				Object[] values = (Object[]) ConvertUtils.convert(BeanHelper.asStringArray(value),
						javaType);
				if (function.equals("upper") && values instanceof String[]) {
					for (int i = 0; i < values.length; i++) {
						values[i] = StringUtils.upperCase((String) values[i]);
					}
				}
				if (transformer != null) {
					Object[] temp = new Object[values.length];
					for (int i = 0; i < values.length; i++)
						temp[i] = transformer.transform(values[i]);
					values = temp;
				}
				if (this.maxCardinality == 0 && hbService != null) {
					this.maxCardinality = NumberUtils.toInt(hbService.getConfigProperty("cyderex.inClauseMaxCardinality"),
							-1);
				}
				// For 2500 values with a limit of 1000, inCount = 2499/1000 + 1 = 3. The chunks
				// cover [0,1000), [1000,2000) and [2000,2500), because subarray clamps the end.
				// They are bound to id_0_, id_1_ and id_2_, giving "((x in (:codes_0_)) or (x in
				// (:codes_1_)) or (x in (:codes_2_)))".
				if (this.maxCardinality > 0 && values.length > maxCardinality) {
					StringBuffer buf = new StringBuffer("(");
					int inCount = (values.length - 1) / maxCardinality + 1;
					for (int i = 0; i < inCount; i++) {
						buf.append('(');
						buf.append(StringUtils.replace(this.baseText,
								"?",
								new StringBuffer(":").append(id)
										.append('_')
										.append(i)
										.append('_')
										.toString()));
						Object[] subValues = ArrayUtils.subarray(values,
								i * maxCardinality,
								(i + 1) * maxCardinality);
						hqlParams.put(new StringBuffer(String.valueOf(id)).append('_')
								.append(i)
								.append('_')
								.toString(), subValues);
						buf.append(')');
						if (i < inCount - 1) {
							buf.append(this.booleanOperator);
						}
					}
					buf.append(')');
					// The chunked clause replaces the placeholder inside the subquery, so the
					// outer "x.id in (select ...)" wraps all chunks.
					if (this.nestedQuery != null) {
						return StringUtils.replace(nestedQuery, "$$IN_CLAUSE$$", buf.toString());
					}
					else {
						return buf.toString();
					}
				}
				else {
					// At or below the limit, or with splitting disabled, one array is bound to
					// :id.
					hqlParams.put(id, values);
					return text;
				}
			}
			else if (implied) {
				// When the impliedText attribute is missing this returns null, which
				// CompositeFragment treats as a failure.
				return queryInput.attributeValue("impliedText");
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Matches rows of several parameters joined into one string per row against an "in" clause on
	 * a concatenated expression.
	 */
	public static final class MultiIn extends ParametricFragment {

		private String[] params;
		private List impliedParams;
		private String function;
		private Object[] constValues;
		/**
		 * Per-parameter width for pad; 0 leaves that part unchanged.
		 */
		private int[] fixedCharLengths;
		private String functionArgs;
		private int maxCardinality;
		private String nestedQuery;
		private String booleanOperator;
		private String baseText;

		public MultiIn(String text, Element queryInput) {

			super(StringUtils.replace(text,
					"?",
					new StringBuffer(":").append(queryInput.attributeValue("id")).toString()),
				queryInput);
			this.baseText = text;
			this.maxCardinality = 0;
			this.booleanOperator = " or ";
			int whereIndex = text.indexOf(WHERE_TOKEN);
			if (whereIndex > 0) {
				this.nestedQuery = new StringBuffer(baseText.substring(0,
						whereIndex + WHERE_TOKEN.length())).append("$$IN_CLAUSE$$)").toString();
				this.baseText = baseText.substring(whereIndex + WHERE_TOKEN.length(),
						baseText.length() - 1);
			}
			else {
				this.booleanOperator = text.indexOf(" not in") > 0 ? " and " : " or ";
			}
			// StringUtils.split drops empty tokens, so "a||b" gives two parameters.
			params = StringUtils.split(queryInput.attributeValue("param", ""), '|');

			// fixedCharLengths
			this.fixedCharLengths = new int[this.params.length];
			String[] temp = StringUtils.split(queryInput.attributeValue("fixedCharLengths", ""),
					'|');
			// Widths are used only when there is one per parameter; otherwise every width stays 0.
			if (!ArrayUtils.isEmpty(temp) && temp.length == params.length) {
				for (int i = 0; i < temp.length; i++) {
					this.fixedCharLengths[i] = NumberUtils.toInt(temp[i]);
				}
			}

			function = queryInput.attributeValue("function");
			if (!"concat".equals(function)) {
				throw new IllegalArgumentException(new StringBuffer("Unrecognized function: ").append(function).toString());
			}
			// Separator placed between the parts of each concatenated value.
			functionArgs = queryInput.attributeValue("functionArgs");
			String value = queryInput.attributeValue("value", "");
			// Constant values are column-major: the first constCount tokens belong to param 0, the
			// next to param 1. With params [a,b], value "1|2|x|y" and functionArgs "-", constCount
			// is 2, giving "1-x" and "2-y". pad is not applied here.
			if (!value.equals("")) {
				String[] values = StringUtils.splitPreserveAllTokens(value, '|');
				if (values.length % params.length != 0) {
					throw new IllegalArgumentException(new StringBuffer("Invalid number of constant values: ").append(value)
							.toString());
				}
				int constCount = values.length / params.length;
				constValues = new String[constCount];
				for (int i = 0; i < constCount; i++) {
					StringBuffer sb = new StringBuffer();
					for (int j = 0, index = i; j < params.length; j++) {
						if (j > 0) {
							sb.append(functionArgs);
						}
						sb.append(values[index]);
						index += constCount;
					}
					constValues[i] = sb.toString();
				}
			}
			if (implied) {
				impliedParams = Arrays.asList(params);
			}
			else {
				impliedParams = Collections.EMPTY_LIST;
			}
		}

		public List getImpliedParameters() {
			return impliedParams;
		}

		public List getParameters() {
			return Arrays.asList(params);
		}

		public String expand(Map hqlParams,
				HibernateService hbService,
				Map localContext,
				Map sessionContext) {
			if (constValues != null) {
				hqlParams.put(id, constValues);
				return text;
			}
			// Each array is the list of values given for one parameter.
			String[][] values = new String[params.length][];
			boolean allNulls = true;
			for (int i = 0; i < params.length; i++) {
				values[i] = BeanHelper.asStringArray(localContext.get(params[i]));
				// allNulls stays true only if every parameter supplied no values.
				if (values[i].length > 0) {
					allNulls = false;
				}
			}
			boolean sameLengths = true;
			// Assumes at least one parameter.
			int length = values[0].length;
			for (int i = 1; i < values.length; i++) {
				if (values[i].length != length) {
					sameLengths = false;
					break;

				}
			}
			// Missing input is checked before the length test, so all-empty input falls back to
			// impliedText instead of failing.
			if (allNulls) {
				if (implied) {
					return queryInput.attributeValue("impliedText");
				}
				else {
					return null;
				}
			}
			else if (sameLengths) {
				// Row i joins the i-th value of every parameter. With widths [3,0], a=["1"],
				// b=["x"] and "-", the result is "1  -x".
				String[] concatValues = new String[length];
				for (int i = 0; i < length; i++) {
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < values.length; j++) {
						if (j > 0) {
							sb.append(functionArgs);
						}
						sb.append(pad(values[j][i], fixedCharLengths[j]));
					}
					concatValues[i] = sb.toString();
				}

				// Same lazy limit and chunking as In, applied to the concatenated strings.
				if (this.maxCardinality == 0 && hbService != null) {
					this.maxCardinality = NumberUtils.toInt(hbService.getConfigProperty("cyderex.inClauseMaxCardinality"),
							-1);
				}
				if (this.maxCardinality > 0 && concatValues.length > maxCardinality) {
					StringBuffer buf = new StringBuffer("(");
					int inCount = (concatValues.length - 1) / maxCardinality + 1;
					for (int i = 0; i < inCount; i++) {
						buf.append('(');
						buf.append(StringUtils.replace(this.baseText,
								"?",
								new StringBuffer(":").append(id)
										.append('_')
										.append(i)
										.append('_')
										.toString()));
						Object[] subValues = ArrayUtils.subarray(concatValues,
								i * maxCardinality,
								(i + 1) * maxCardinality);
						hqlParams.put(new StringBuffer(String.valueOf(id)).append('_')
								.append(i)
								.append('_')
								.toString(), subValues);
						buf.append(')');
						if (i < inCount - 1) {
							buf.append(this.booleanOperator);
						}
					}
					buf.append(')');
					if (this.nestedQuery != null) {
						return StringUtils.replace(nestedQuery, "$$IN_CLAUSE$$", buf.toString());
					}
					else {
						return buf.toString();
					}
				}
				else {
					hqlParams.put(id, concatValues);
					return text;
				}
			}
			else {
				// Parameters with different numbers of values cannot be paired into rows, so the
				// fragment fails.
				return null;
			}
		}

		/**
		 * Truncates to length or right-pads with spaces. "abcdef" at 4 gives "abcd" and "ab" gives
		 * "ab  ". Values ending in "%" are not padded, so the % stays last.
		 */
		private String pad(String value, int length) {
			if (value != null && length > 0) {
				if (value.length() > length) {
					value = value.substring(0, length);
				}
				else if (value.length() < length && !value.endsWith("%")) {
					StringBuffer sb = new StringBuffer(value);
					for (int i = 0, n = length - value.length(); i < n; i++) {
						sb.append(' ');
					}
					value = sb.toString();
				}
			}
			return value;
		}
	}

	/**
	 * Repeats the condition once per value and joins the copies with and or or.
	 */
	public static final class AndOr extends ParametricFragment {

		private String param;
		private boolean and;
		private String prefixValue;
		private String suffixValue;
		private List impliedParams;
		/**
		 * Maps each generated name id_i_ to its converted constant value.
		 */
		private Map constValues;
		private String constText;

		public AndOr(String text, Element queryInput, boolean and) {
			// Text keeps its "?", which is replaced separately for each value.
			super(text, queryInput);
			this.and = and;
			param = queryInput.attributeValue("param");
			prefixValue = queryInput.attributeValue("prefixValue", "");
			suffixValue = queryInput.attributeValue("suffixValue", "");
			String value = queryInput.attributeValue("value", "");
			if (!value.equals("")) {
				constValues = new HashMap();
				// Empty tokens are kept and get no prefix or suffix.
				String[] values = StringUtils.splitPreserveAllTokens(value, '|');
				if (!"".equals(prefixValue)) {
					for (int i = 0; i < values.length; i++) {
						if ((values[i] != null) && !values[i].equals("")) {
							values[i] = new StringBuffer(String.valueOf(prefixValue)).append(values[i]).toString();
						}
					}
				}
				if (!"".equals(suffixValue)) {
					for (int i = 0; i < values.length; i++) {
						if ((values[i] != null) && !values[i].equals("")) {
							values[i] = new StringBuffer(String.valueOf(values[i])).append(suffixValue).toString();
						}
					}
				}
				// With text "x.name like ?", id "n", values ["a%","b%"] and and false, this gives
				// "(x.name like :n_0_) or (x.name like :n_1_)". The joined clauses get no outer
				// parentheses.
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < values.length; i++) {
					String hqlParam = new StringBuffer(String.valueOf(id)).append('_').append(i).append('_').toString();
					if (i > 0) {
						sb.append(and ? " and " : " or ");
					}
					sb.append('(');
					sb.append(StringUtils.replace(text,
							"?",
							new StringBuffer(String.valueOf(':')).append(hqlParam).toString()));
					sb.append(')');
					constValues.put(hqlParam, ConvertUtils.convert(values[i], javaType));
				}
				constText = sb.toString();
			}
			if (implied) {
				impliedParams = new ArrayList(1);
				impliedParams.add(param);
			}
			else {
				impliedParams = Collections.EMPTY_LIST;
			}
		}

		public List getImpliedParameters() {
			return impliedParams;
		}

		public List getParameters() {
			List parameters = new ArrayList(1);
			parameters.add(param);
			return parameters;
		}

		public String expand(Map hqlParams,
				HibernateService hbService,
				Map localContext,
				Map sessionContext) {
			if (constValues != null) {
				// The precomputed bindings are added on each expand because hqlParams belongs to
				// the caller.
				hqlParams.putAll(constValues);
				return constText;
			}
			Object value = localContext.get(param);
			if (!BeanHelper.isNullOrEmptyArray(value) && !"".equals(value)) {
				String[] values = BeanHelper.asStringArray(value);
				if (!"".equals(prefixValue)) {
					for (int i = 0; i < values.length; i++) {
						if ((values[i] != null) && !values[i].equals("")) {
							values[i] = new StringBuffer(String.valueOf(prefixValue)).append(values[i]).toString();
						}
					}
				}
				if (!"".equals(suffixValue)) {
					for (int i = 0; i < values.length; i++) {
						if ((values[i] != null) && !values[i].equals("")) {
							values[i] = new StringBuffer(String.valueOf(values[i])).append(suffixValue).toString();
						}
					}
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < values.length; i++) {
					String hqlParam = new StringBuffer(String.valueOf(id)).append('_').append(i).append('_').toString();
					if (i > 0) {
						sb.append(and ? " and " : " or ");
					}
					sb.append('(');
					sb.append(StringUtils.replace(text,
							"?",
							new StringBuffer(String.valueOf(':')).append(hqlParam).toString()));
					sb.append(')');
					// Each value is converted to javaType on its own, after the prefix and suffix
					// are added.
					hqlParams.put(hqlParam, ConvertUtils.convert(values[i], javaType));
				}
				return sb.toString();
			}
			else if (implied) {
				return queryInput.attributeValue("impliedText");
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Binds only the smallest or largest of the supplied values to :id.
	 */
	public static final class Aggregate extends ParametricFragment {

		private List impliedParams;

		private String param;
		private String function;
		private Object constValue;

		public Aggregate(String text, Element queryInput) {
			super(StringUtils.replace(text,
					"?",
					new StringBuffer(":").append(queryInput.attributeValue("id")).toString()),
				queryInput);
			param = queryInput.attributeValue("param");
			function = queryInput.attributeValue("function");
			// min and max are the only accepted functions, so expand always hits one of its two
			// branches.
			if (!"min".equals(function) && !"max".equals(function)) {
				throw new IllegalArgumentException(new StringBuffer("Unrecognized aggregate function: ").append(function)
						.toString());
			}
			String value = queryInput.attributeValue("value", "");
			if (!value.equals("")) {
				// Unlike In, empty tokens are dropped here before conversion.
				Object[] values = (Object[]) ConvertUtils.convert(StringUtils.split(value, '|'),
						javaType);
				List list = new ArrayList(values.length);
				list.addAll(Arrays.asList(values));
				// Natural ordering, so the converted values must be mutually comparable. "5|2|9"
				// as Integer gives min 2 and max 9.
				Collections.sort(list);
				if ("min".equals(function)) {
					constValue = list.get(0);
				}
				else if ("max".equals(function)) {
					constValue = list.get(list.size() - 1);
				}
			}
			if (implied) {
				impliedParams = new ArrayList(1);
				impliedParams.add(queryInput.attributeValue("param"));
			}
			else {
				impliedParams = Collections.EMPTY_LIST;
			}
		}

		public List getImpliedParameters() {
			return impliedParams;
		}

		public List getParameters() {
			List parameters = new ArrayList(1);
			parameters.add(param);
			return parameters;
		}

		public String expand(Map hqlParams,
				HibernateService hbService,
				Map localContext,
				Map sessionContext) {
			// A constant value takes precedence over localContext.
			if (constValue != null) {
				hqlParams.put(id, constValue);
				return text;
			}
			Object value = localContext.get(param);
			if (!BeanHelper.isNullOrEmptyArray(value) && !"".equals(value)) {
				String[] values = BeanHelper.asStringArray(value);
				List list = new ArrayList(values.length);
				for (int i = 0; i < values.length; i++) {
					Object v = ConvertUtils.convert(values[i], javaType);
					// Conversions that give null or a non-Comparable object are skipped and not
					// sorted.
					if (v instanceof Comparable) {
						list.add(v);
					}
				}
				// If no value survives conversion, this behaves as if there was no input.
				if (list.isEmpty()) {
					if (implied) {
						return queryInput.attributeValue("impliedText");
					}
					else {
						return null;
					}
				}
				Collections.sort(list);
				if ("min".equals(function)) {
					hqlParams.put(id, list.get(0));
				}
				else if ("max".equals(function)) {
					hqlParams.put(id, list.get(list.size() - 1));
				}
				return text;
			}
			else if (implied) {
				return queryInput.attributeValue("impliedText");
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Turns each value into its encrypted form using the attribute's crypt algorithm; null stays
	 * null. Only In uses it.
	 */
	private static class PasswordTransformer implements Transformer {
		private CryptAlgorithm crypter;

		public PasswordTransformer(CryptAlgorithm crypter) {
			this.crypter = crypter;
		}

		public Object transform(Object input) {
			if (input == null) {
				return null;
			}
			// Any input is encrypted through its toString form.
			String stringValue = input.toString();
			return crypter.encrypt(stringValue);
		}

	}
}
