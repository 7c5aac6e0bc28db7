/*
 * Holds one deposit-history row, filled by Gson from the reply's transactions array by field name.
 */
package co.belretor.m2m.activity.transaction_history;

class TransactionDepositHistory {
    String id;
    String customer_id;
    String type;
    String date_time;
    String amount;
    String balance;
    String payment_method;
    String description;
    String status;
}
