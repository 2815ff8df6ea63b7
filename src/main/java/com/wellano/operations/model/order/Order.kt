/*
 * Holds one work order's fields and turns them into display values: it splits the comma-joined
 * image URLs, maps the integer status to a label, and decides from the status whether money is
 * shown. Status codes live in STATE as ascending integers, so getMoneyShow compares them by size
 * rather than matching exact codes.
 */
package com.wellano.operations.model.order

/**
 * 工单信息
 */
class Order(
    var id:String,//工单ID
    var ordernum:String,//工单编号
    var engineerID:String,//工程师ID
    var oilID:String,//油级ID
    var oilName:String,//油级名称
    var equiID:String,//设备ID
    var equiName:String,//设备名称
    var customerName:String,//客户名称
    var address:String,//客户地址
    var phone:String,//电话
    var influenceoperation:String,//是否影响操作
    var description:String,//故障描述
    var imgurl:String,//故障图片，逗号分隔
    var status:Int,//工单状态，0：发布中，1：已取消，5：已接单，15：开始维修，20：维修中，25：维修完成，30：未支付，40：已付款，50：订单完成，60：订单关闭
    var createTime:String,//创建时间
    var sellingPrice:Double = 0.0,
    var mainFee:Double = 0.0,
    var derateMoney:Double = 0.0,
    var discountMoney:Double = 0.0,
    var totalMoney:Double = 0.0,
    var actualPayment:Double = 0.0
    ) {

    //拆分故障图片地址
    fun makeImageList(): List<String> {
        // Splits on every comma without trimming, so "a.jpg,b.jpg" gives two entries and a
        // trailing comma adds an empty entry.
        return imgurl.split(",")
    }

    //获取订单状态
    fun getStateString(): String {
        // Codes without a branch, such as 10, fall to else and show as the bare number "10".
        return when(status){
            STATE.YIJIEDAN     -> "已接单"
            STATE.KAISHIWEIXIU -> "开始维修"
            STATE.WEIXIUZHONG  -> "维修中"
            STATE.WEIXIUWANCHENG-> "维修完成"
            STATE.WEIZHIFU     -> "未支付"
            STATE.YIFUKUAN     -> "已付款"

            STATE.DINGDANWANCHENG  -> "订单完成"
            STATE.DINGDANWANBI     -> "订单关闭"

            STATE.FABUZHONG    -> "发布中"
            STATE.YIQUXIAO     -> "已取消"
            else               -> status.toString()
        }
    }

    //状态不晚于维修完成时显示金额
    fun getMoneyShow():Boolean{
        // True for codes 0 through 25, including cancelled (1); false for 30 and above.
        return status <= STATE.WEIXIUWANCHENG
    }


    /**
     * 工单状态常量
      */
    object STATE{
        const val FABUZHONG = 0
        const val YIQUXIAO  = 1
        const val LIJIQIANWANG   = 10
        const val KAISHIWEIXIU   = 15
        const val WEIXIUZHONG    = 20
        const val WEIXIUWANCHENG = 25
        const val YIJIEDAN       = 5
        const val WEIZHIFU       = 30
        const val YIFUKUAN       = 40

        const val DINGDANWANCHENG= 50
        const val DINGDANWANBI   = 60


    }


}
