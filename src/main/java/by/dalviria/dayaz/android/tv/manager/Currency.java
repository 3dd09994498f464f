/*
 * Lookup table from a numeric currency code to a CurrencyItem that holds a three-letter name, the
 * same code and a description word. A single private instance exists only to create the inner,
 * non-static CurrencyItem objects. The map is filled on the first getItem call that finds it
 * empty. For example, getItem(978) returns the EUR item, and a code not in the table returns null.
 */
package by.dalviria.dayaz.android.tv.manager;

import java.util.HashMap;
import java.util.Map;

public class Currency {

	
	/**
	 * Non-static inner class, so each item needs an outer Currency; this is why init writes
	 * instance.new.
	 */
	public class CurrencyItem {
		private String name;
		private int code;
		private String description;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public CurrencyItem(String name, int code, String description) {
			super();
			this.name = name;
			this.code = code;
			this.description = description;
		}
		
		
		
	}

	private Currency () {	}
	/**
	 * Declared before items and created during class initialisation, so it already exists when
	 * init first runs.
	 */
	private static Currency instance = new Currency();
	
	
	private static final Map<Integer, CurrencyItem> items = new HashMap<Integer, CurrencyItem>();
	private static void init () {
		// Each map key matches the code stored in its item, so getItem(code).getCode() gives back
		// the code that was looked up.
		items.put(643,  instance.new CurrencyItem( "RUB", 643, "рублей"));
		items.put(980, instance.new CurrencyItem( "UAH", 980, "гривен"));
		items.put(974, instance.new CurrencyItem( "BYR", 974, "рублей"));
		items.put(840, instance.new CurrencyItem( "USD", 840, "долларов"));
		items.put(826, instance.new CurrencyItem( "GBP", 826, "фунтов"));
		items.put(978, instance.new CurrencyItem( "EUR", 978, "евро"));
	}

	public static CurrencyItem getItem (int code) {
		// Lazy fill: the map stays empty until the first lookup, and once init has added its six
		// entries later calls skip it.
		if (items.size() == 0) {
			init();
		}
		return items.get(code);
	}
}
