/*
 * Lets the user rate an engineer for an order with a star count and a required comment, then sends
 * both through OrderRepository.updateOrder. onCreate reads the order and engineer from the saved
 * state and intent, shows the engineer's image and name, and wires up the star and submit clicks.
 * The five star views' isSelected flags are the shared state: selectStars writes them and
 * computeScore counts them when the user submits. A successful reply sets submitted and disables
 * the button, and only after that does onRetry return RESULT_OK and finish.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.wellano.operations.R
import com.wellano.operations.api.OrderCallbacks
import com.wellano.operations.api2.OrderRepository
import com.wellano.operations.model.engineer.Engineer
import com.wellano.operations.model.order.OrderEx
import com.pelmelin.support.activity.V1
import kotlinx.android.synthetic.main.activity_pingjia.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.sdk25.coroutines.onClick

@V1.ActivityOptions
class EvaluationActivity : OperatorActivity() {

    /**
     * One repository instance, fetched when the activity is constructed, performs the update
     * request.
     */
    private val orderManager: OrderRepository = OrderRepository.getInstance()
    /**
     * Set only by readArguments; the submit handler dereferences it with !!, so it must be
     * non-null by the time the button is tapped.
     */
    private var order: OrderEx? = null
    /**
     * Set only by readArguments and dereferenced with !! in bindEngineer.
     */
    private var engineer: Engineer? = null
    /**
     * Becomes true only after the server answers with result 0; onRetry depends on it.
     */
    private var submitted = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_pingjia)
        this.titlebar_text.setText("评价工程师")
        // Must run before bindEngineer, which reads the engineer field.
        readArguments(state)
        bindEngineer()
        setupStarClicks()
    }

    /**
     * Does nothing until a submission has succeeded; after that it reports RESULT_OK to the caller
     * and closes the screen.
     */
    override fun onRetry() {
        if (submitted) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun setupStarClicks() {
        // Each star passes its own index, from 0 to 4, to selectStars.
        this.pingjia_0.onClick { selectStars(0) }
        this.pingjia_1.onClick { selectStars(1) }
        this.pingjia_2.onClick { selectStars(2) }
        this.pingjia_3.onClick { selectStars(3) }
        this.pingjia_4.onClick { selectStars(4) }
        this.pingjia_button.onClick {
            val message = this@EvaluationActivity.pingjia_edittext.text.toString()
            // Empty text blocks submission with a prompt; the length is checked without trimming,
            // so text made only of spaces is accepted.
            if (message.length == 0) {
                showMessage("请对工程师做出评价。")
                return@onClick
            }
            // Sends the order id, the star count from computeScore, the comment read again from
            // the field, and the literal 60 converted to a string.
            this@EvaluationActivity.orderManager.updateOrder(this@EvaluationActivity.order!!.id,
                    computeScore(),
                    this@EvaluationActivity.pingjia_edittext.text.toString(),
                    60.toString(),
                    object : OrderCallbacks.OrderActionCallback {
                        override fun onOrderAction(result: Int, message: String?) {
                            // A result of 0 counts as success; any other code shows the message
                            // from the callback.
                            if (result == 0) {
                                submitted = true
                                showSuccessMessage("评价成功")
                                // Disabling the button stops a second submission for the same
                                // order.
                                this@EvaluationActivity.pingjia_button.isEnabled = false
                            } else {
                                showMessage(message)
                            }
                        }
                    })
        }
    }

    /**
     * Counts the selected star views instead of storing the tapped index, so the score is the
     * index plus one. For example, tapping pingjia_2 selects stars 0, 1 and 2 and returns "3". If
     * no star was tapped, it returns "0".
     */
    private fun computeScore(): String {
        var count = 0
        if (this.pingjia_0.isSelected) {
            count++
        }
        if (this.pingjia_1.isSelected) {
            count++
        }
        if (this.pingjia_2.isSelected) {
            count++
        }
        if (this.pingjia_3.isSelected) {
            count++
        }
        if (this.pingjia_4.isSelected) {
            count++
        }
        return count.toString()
    }

    private fun bindEngineer() {
        // Shows the engineer's face image and name and hides the company line.
        loadImage(engineer!!.faceImg, this.pingjia_image)
        this.pingjia_name.text = engineer!!.name
        this.pingjia_company.visibility = View.GONE
    }

    /**
     * Reads the saved state first and then the intent extras. When an intent is present, both
     * fields are reassigned from it, even when an extra is missing.
     */
    private fun readArguments(state: Bundle?) {
        if (state != null) {
            order = state.getParcelable("EvaluationActivity::OrderEx")
            engineer = state.getParcelable("EvaluationActivity::Engineer")
        }
        if (intent != null) {
            order = intent.getParcelableExtra("EvaluationActivity::OrderEx")
            engineer = intent.getParcelableExtra("EvaluationActivity::Engineer")
        }
    }

    /**
     * Resets all five stars to the unselected image and flag, then selects stars 0 through level.
     * A level outside 0..4 leaves every star cleared.
     */
    private fun selectStars(level: Int) {
        this.pingjia_0.setImageResource(R.mipmap.ic_pingjiaweixuanzhong)
        this.pingjia_0.isSelected = false
        this.pingjia_1.setImageResource(R.mipmap.ic_pingjiaweixuanzhong)
        this.pingjia_1.isSelected = false
        this.pingjia_2.setImageResource(R.mipmap.ic_pingjiaweixuanzhong)
        this.pingjia_2.isSelected = false
        this.pingjia_3.setImageResource(R.mipmap.ic_pingjiaweixuanzhong)
        this.pingjia_3.isSelected = false
        this.pingjia_4.setImageResource(R.mipmap.ic_pingjiaweixuanzhong)
        this.pingjia_4.isSelected = false
        when (level) {
            0 -> {
                this.pingjia_0.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_0.isSelected = true
            }
            1 -> {
                this.pingjia_0.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_1.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_0.isSelected = true
                this.pingjia_1.isSelected = true
            }
            2 -> {
                this.pingjia_0.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_1.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_2.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_0.isSelected = true
                this.pingjia_1.isSelected = true
                this.pingjia_2.isSelected = true
            }
            3 -> {
                this.pingjia_0.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_1.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_2.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_3.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_0.isSelected = true
                this.pingjia_1.isSelected = true
                this.pingjia_2.isSelected = true
                this.pingjia_3.isSelected = true
            }
            4 -> {
                this.pingjia_0.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_1.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_2.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_3.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_4.setImageResource(R.mipmap.ic_pingjiaxuanzhong)
                this.pingjia_0.isSelected = true
                this.pingjia_1.isSelected = true
                this.pingjia_2.isSelected = true
                this.pingjia_3.isSelected = true
                this.pingjia_4.isSelected = true
            }
        }
    }

    companion object
}
