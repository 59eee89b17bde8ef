/*
 * Keeps the pet's running totals of money, happiness and training, and a count for each item name,
 * stored as Integer values in a table.
 */
import java.util.Hashtable;

// what the pet owns and earns
public final class Inventory {

	public int money = 0, happiness = 0, training = 0;

	// counted items by name
	private Hashtable items = new Hashtable();

	public int countItem(String name) {
		Integer count = (Integer) items.get(name);
		return count == null ? 0 : count.intValue();
	}

	public void addItem(String name) {
		// A name not yet in the table counts as zero, so the first add stores 1.
		items.put(name, new Integer(countItem(name) + 1));
	}

	public void addMoney(int amount) {
		money += amount;
	}

	public void addHappiness(int amount) {
		happiness += amount;
	}

	public void addTraining(int amount) {
		training += amount;
	}
}
