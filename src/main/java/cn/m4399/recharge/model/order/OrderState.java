/*
 * Maps the payment result ids 1, 2 and 3 to enum values that display as localized text.
 */
package cn.m4399.recharge.model.order;

import static cn.m4399.recharge.provider.PayCONST.Success;

import cn.m4399.recharge.utils.common.FtnnRes;

public enum OrderState {
    SUCCESS(1),
    FAILED(2),
    PROCESSING(3);

    private String name;
    private int id;

    /**
     * The display name is looked up from string resources once, when the enum class is
     * initialized, and does not follow a later locale change.
     */
    private OrderState(int id) {
        this.id = id;

        switch (id) {
            case 1:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_success");
                break;
            case 2:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_failed");
                break;
            case 3:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_processing");
                break;
        }
    }

    public static OrderState fromId(int id) {
        OrderState state;

        // Any other id yields null instead of an exception, so callers must check the result.
        switch (id) {
            case 1:
                state = SUCCESS;
                break;
            case 2:
                state = FAILED;
                break;
            case 3:
                state = PROCESSING;
                break;
            default:
                state = null;
        }

        return state;
    }

    public int getId() {
        return id;
    }

    public boolean isSuccess() {
        return id == Success;
    }

    @Override
    public String toString() {
        return name;
    }
}
