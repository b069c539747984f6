/*
 * Drives the pay plug-in through the game host: Host.start brings AppActivity up, the plug-in is
 * fetched from PluginWrapper, and payForProduct is called with the product table the script would
 * pass. Results reach the listener set on IAPWrapper and are collected as "code message" strings.
 * OrderServer holds the orders the plug-in registers, and Order and RechargeCenter show what the
 * recharge screen was given. Host.settle runs pending work before each check.
 */
package com.game.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OperateServer;
import standin.OrderServer;

/** The pay plug-in as AppActivity's framework loads it and the game's script calls it. */
@RunWith(RobolectricTestRunner.class)
public class IAPOnlineSingle4399Test {
	/**
	 * Filled in arrival order by the listener set in listen; tests compare its toString with the
	 * expected list.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void listen() {
		// Turned off before each test and set back to true in stop.
		OperateServer.autoUpgrade = false;
		IAPWrapper.setPayResultListener((code, msg) -> results.add(code + " " + msg));
	}

	@After
	public void stop() {
		// Destroys the operate centre singleton so that state it holds does not carry into the
		// next test's start.
		SingleOperateCenter.getInstance().destroy();
		OperateServer.autoUpgrade = true;
	}

	@Test
	public void payOpensRechargeForTheOrderServersOrder_orderIdOutlivesARestart() throws Exception {
		AppActivity activity = Host.start();
		assertEquals("[5 init success]", results.toString());
		PluginWrapper.getIAPPlugin().payForProduct(product("1001", "Gold", "6", "2"));
		Host.settle();

		String orderId = PluginWrapper.getIAPPlugin().getOrderId();
		// The order is looked up on OrderServer under the id the plug-in kept; it must carry the
		// role from the product and plugin_id 422.
		assertEquals("1001|422", OrderServer.ORDERS.get(orderId).get("Role_Id") + "|" + OrderServer.ORDERS.get(orderId).get("plugin_id"));
		assertTrue(Host.top() instanceof RechargeActivity);
		Order order = Order.getInstance();
		// Money 12 is price 6 times count 2, and the order id travels as the extra.
		assertEquals("12|Gold|" + orderId, order.getMoney() + "|" + order.getSubject() + "|" + order.getExtra());

		Host.top().finish();
		activity.finish();
		Host.settle();
		// A second start after both activities are finished must give back the same order id.
		Host.start();
		assertEquals(orderId, PluginWrapper.getIAPPlugin().getOrderId());
	}

	@Test
	public void amountRule_codes4And3And1_successOnlyThroughDelivery() throws Exception {
		Host.start();
		InterfaceIAP plugin = PluginWrapper.getIAPPlugin();
		// Each row is price, count and the money the order should show: 6.9 × 2 = 13.8 gives 13,
		// 0.5 × 3 = 1.5 gives 1, and 0.3 × 0 = 0 also gives 1.
		String[][] amounts = {{"6.9", "2", "13"}, {"0.5", "3", "1"}, {"0.3", "0", "1"}};
		for (String[] amount : amounts) {
			plugin.payForProduct(product("1001", "Gold", amount[0], amount[1]));
			Host.settle();
			assertEquals(amount[2], Order.getInstance().getMoney());
		}

		results.clear();
		// An empty role gives code 4, a count that is not a number gives code 1 with the order
		// server's reply, and paying while offline gives code 3.
		plugin.payForProduct(product("", "Gold", "6", "1"));
		plugin.payForProduct(product("1001", "Gold", "6", "many"));
		Host.settle();
		Host.network(false);
		plugin.payForProduct(product("1001", "Gold", "6", "1"));
		Host.settle();
		Host.network(true);
		assertEquals("[4 something is null, 1 {\"status\":\"fail\",\"msg\":\"bad price or count\"}, 3 Network not available!]", results.toString());

		results.clear();
		OnPayFinishedListener recharge = RechargeCenter.getPayFinishedListener();
		// A finished payment alone reports nothing; only a successful delivery, which returns
		// true, reports code 0, while a failed delivery returns false and stays silent.
		recharge.onPayFinished(true, 0, "paid", new RechargeOrder());
		assertFalse(recharge.notifyDeliverGoods(false, new RechargeOrder()));
		assertEquals("[]", results.toString());
		assertTrue(recharge.notifyDeliverGoods(true, new RechargeOrder()));
		recharge.onPayFinished(false, 1, "closed", new RechargeOrder());
		assertEquals("[0 pay success, 1 closed]", results.toString());
	}

	/**
	 * Builds the product table with the four keys the plug-in reads; every value is a string, as
	 * the script passes it.
	 */
	private static Hashtable<String, String> product(String role, String name, String price, String count) {
		Hashtable<String, String> product = new Hashtable<String, String>();
		product.put("Role_Id", role);
		product.put("Product_Name", name);
		product.put("Product_Price", price);
		product.put("Product_Count", count);
		return product;
	}
}
