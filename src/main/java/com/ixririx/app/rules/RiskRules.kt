/*
 * Defines six scam-detection rules that explain risky pages to elderly users in plain words. Each
 * rule holds regex signals, each with a weight and a group name, plus the sets of groups it
 * requires, three score thresholds, a piece of advice and a summary lambda. The private urgency()
 * helper builds three countdown or deadline signals in the "紧迫" group. They are appended at weight
 * 2 to FAKE_PRIZE and FAKE_OFFICIAL and at weight 1 to INDUCED_DOWNLOAD. Each summary lambda
 * receives an object exposing groups, hits and text, and picks its wording from which groups fired
 * or which hit strings contain certain words. ALL lists every rule, starting with TRANSFER and
 * ending with AUTO_RENEW.
 */
package com.ixririx.app.rules

/**
 * 风险规则：共 6 类，每类带一组信号，以及命中后用人话告诉长辈危险在哪里的说明。
 */
object RiskRules {

    /** 紧迫信号：催促、倒计时类说法，默认权重 2 */
    private fun urgency(weight: Int = 2) = listOf(
        Signal(
            "紧迫", weight,
            "今日有效|仅限今[天日]|限时(领取|领|有效|抢)|倒计时|即将(失效|过期|作废|清零)|过期作废|逾期(作废|失效|清零|不候)|名额有限|最后\\d+(个|名|位)|仅剩\\d+|马上(失效|过期)"
        ),
        // 倒计时时钟，如 00:59:59
        Signal("紧迫", weight, "\\d{1,2}[:：]\\d{2}[:：]\\d{2}(?!\\d)"),
        Signal("紧迫", weight, "\\d+\\s?(分钟|秒)后(失效|过期|作废|清零)")
    )

    // ───────────────── ① 虚假中奖 ─────────────────
    val FAKE_PRIZE = Rule(
        category = RiskCategory.FAKE_PRIZE,
        signals = listOf(
            Signal("诱饵", 5, "恭喜(您|你)?.{0,8}(获得|中奖|抽中|被选中|领到|成为.{0,4}幸运)"),
            Signal("诱饵", 2, "中奖|中了.{0,4}(大奖|奖)|抽中"),
            Signal("诱饵", 3, "现金红包|红包.{0,4}(\\d+|大额)元?|\\d+(\\.\\d+)?元.{0,3}(现金|红包)"),
            Signal("诱饵", 2, "免费(领取|领|送|拿)|0元(领|购|抢|拿)|白送"),
            Signal("诱饵", 2, "大奖|奖金|奖品|幸运(用户|观众|儿|号码)"),
            Signal("动作", 3, "(点击|立即|马上|赶紧|赶快|速来?|一键)(领取|领|提现|兑换|拆开?|开启|开奖|抢)"),
            Signal("动作", 2, "(已|可)提现|提现到(微信|支付宝|银行卡)|(领取|兑换)(现金|红包|奖品|奖金)")
        ) + urgency(),
        requiredGroups = listOf(setOf("诱饵"), setOf("动作", "紧迫")),
        lowScore = 4, mediumScore = 6, highScore = 9,
        advice = "天上不会掉馅饼，不要点击领取，也不要填写银行卡和验证码。",
        summary = {
            if (it.groups.contains("紧迫"))
                "这个页面说你中奖了、能领钱，还用倒计时催你，这是常见的骗人套路。"
            else
                "这个页面说你中奖了、能免费领钱，这是常见的骗人套路。"
        }
    )

    // ───────────────── ② 冒充官方/社保补贴 ─────────────────
    val FAKE_OFFICIAL = Rule(
        category = RiskCategory.FAKE_OFFICIAL,
        signals = listOf(
            Signal(
                "官方", 2,
                "养老金|退休金|国家补贴|政府补贴|高龄(津贴|补贴)|社保|医保|人社局?|民政|惠民补贴|补助金|补贴金|生活补助"
            ),
            // 补贴到账说法（如"9613.55元养老金已到账"）
            Signal(
                "官方", 4,
                "(补贴|补助|养老金|退休金|津贴|补偿金?)(款)?.{0,4}(已|已经)?到账"
            ),
            // 领取动词+补贴："待领取补贴""可领取养老金"
            Signal(
                "官方", 4,
                "(待|未|可)领取.{0,6}(补贴|补助|养老金|津贴|补偿)|(补贴|补助|养老金|津贴|补偿).{0,4}(待|未|可)领取"
            ),
            Signal("动作", 2, "下载|领取|认证|申领|登记|激活|点击(链接|下方|此处|进入)?"),
            Signal(
                "敏感", 3,
                "银行卡号|填写.{0,4}(银行卡|卡号|密码)|身份证号.{0,8}(银行卡|密码)|(银行卡|支付)密码"
            ),
            Signal("敏感", 3, "下载.{0,6}(APP|软件|客户端)|\\.apk")
        ) + urgency(),
        requiredGroups = listOf(setOf("官方"), setOf("动作", "敏感")),
        lowScore = 4, mediumScore = 7, highScore = 10,
        advice = "政府发补贴不会让你点陌生链接或下载软件。可以打电话问社区或12333。",
        summary = {
            if (it.groups.contains("敏感"))
                "这个页面自称是养老金、补贴或社保，却让你填银行卡或下载软件，很可能是冒充官方。"
            else
                "这个页面自称有补贴、养老金到账，让你点击领取，很可能是冒充官方。"
        }
    )

    // ───────────────── ③ 诱导下载赚钱 ─────────────────
    val INDUCED_DOWNLOAD = Rule(
        category = RiskCategory.INDUCED_DOWNLOAD,
        signals = listOf(
            // 下载绑定领取（含"下载完/后"、"就能领"等口语）：核心诱饵
            Signal(
                "下载", 5,
                "(下载|安装)(APP|app|软件|客户端|应用)?.{0,6}(领取|就领|即领|即送|就送|就能领|得|返现|提现|赚)"
            ),
            Signal("下载", 5, "(下载|安装)(后|完成后?).{0,6}(领|送|得|提现|返)"),
            Signal("下载", 2, "(立即|马上|点击|一键|免费)(下载|安装)"),
            // 直接出现 .apk 文件名
            Signal("下载", 3, "\\.apk\\b"),
            Signal("下载", 3, "未知来源|外部来源|允许安装(未知|此来源|该来源)|安装未知应用"),
            Signal("奖励", 2, "红包|现金|奖励|奖金|补贴|返现|话费|元"),
            Signal("奖励", 2, "送(你|您)?.{0,4}\\d+\\s?元|\\d+\\s?元.{0,2}(话费|红包|现金|奖励)")
        ) + urgency(1),
        requiredGroups = listOf(setOf("下载"), setOf("奖励", "紧迫")),
        lowScore = 4, mediumScore = 6, highScore = 9,
        advice = "不要安装来历不明的软件，正规软件请到手机自带的应用商店下载。",
        summary = {
            // 文件/外部来源类信号 → 引流安装文件；纯"下载就领钱"→ 泛化诱导下载
            if (it.hits.any { h -> h.contains(".apk", true) || h.contains("未知") || h.contains("外部") })
                "这个页面用领钱、领红包引诱你安装来历不明的软件，这种软件可能偷看你的信息、盗刷你的钱。"
            else
                "这个页面说“下载软件就能领钱”，这是常见的引诱下载套路。"
        }
    )

    // ───────────────── ④ 自动续费暗扣 ─────────────────
    val AUTO_RENEW = Rule(
        category = RiskCategory.AUTO_RENEW,
        signals = listOf(
            // —— 自动续费/周期扣费 ——
            Signal(
                "续费", 4,
                "自动续费|自动续订|连续包月|连续包季|连续包年|到期(后)?自动(扣费|续费|扣款|续订)|自动扣费"
            ),
            Signal(
                "续费", 3,
                "(次月|下月|第二个?月|之后每月|此后每月)(起)?.{0,6}\\d+(\\.\\d+)?\\s?元"
            ),
            // —— 低价诱饵 ——
            Signal("低价", 3, "(首月|首期|首周|首季|首年|首次)[^0-9]{0,4}[¥￥]?\\s?\\d+(\\.\\d+)?"),
            Signal("低价", 2, "新人价|新客价|体验价|特惠价|\\d+(\\.\\d+)?\\s?元(开通|试用|体验)|限时特惠"),
            // —— 扣款意图 ——
            Signal("扣款", 3, "免密支付|免密扣款|自动扣款|签约.{0,4}代扣|代扣协议"),
            Signal("扣款", 1, "可随时取消|随时取消")
        ),
        requiredGroups = listOf(setOf("续费")),
        lowScore = 4, mediumScore = 7, highScore = 11,
        advice = "如果不想一直付钱，就不要开通，或者开通后记得去取消自动续费。",
        summary = {
            // 精准说法：引用原文价格，告诉长辈「现在多少、之后多少、多久扣一次」
            val a = AmountExtractor.extract(it.text)
            val trial = a.trial?.let(AmountExtractor::clean)
            val renew = a.renew?.let(AmountExtractor::clean)
            when {
                // The branches are tried in order, so when AmountExtractor finds both a trial and
                // a renewal price, both are quoted. If the cleaned values were "1" and "25", the
                // sentence reads "现在只要1元，但" + a.period + "可能自动扣25元。". Whatever a.period holds is
                // pasted in as it stands.
                trial != null && renew != null ->
                    "现在只要" + trial + "元，但" + a.period + "可能自动扣" + renew + "元。"
                // This branch is reached only when no renewal price was extracted. a.period is
                // still inserted here, so its value has to read sensibly without a following
                // amount.
                trial != null ->
                    "现在只要" + trial + "元，但这是自动续费，" + a.period + "可能会自动扣钱。"
                // This branch covers a renewal price with no trial price. The else branch below is
                // the only one that never uses AmountExtractor output, so it is the wording used
                // when the text holds no extractable amount.
                renew != null ->
                    "这是自动续费，" + a.period + "可能自动扣" + renew + "元。"
                else ->
                    "这是自动续费，到期后会自动从你的账户扣钱。"
            }
        }
    )

    // ───────────────── ⑤ 仿冒客服骗局 ─────────────────
    val FAKE_SERVICE = Rule(
        category = RiskCategory.FAKE_SERVICE,
        signals = listOf(
            Signal("身份", 2, "客服|工作人员|理赔专员|专员|快递员|售后"),
            Signal("事由", 2, "退款|理赔|赔付|赔偿|双倍赔|商品.{0,4}(质量)?问题|快递(丢失|丢件|破损)"),
            Signal("事由", 3, "影响.{0,2}征信|征信.{0,4}(受损|污点|有问题)"),
            Signal("事由", 3, "注销.{0,6}(百万保障|会员|账户|学生|贷款)|关闭.{0,6}(百万保障|扣费服务|代理商)|取消.{0,4}(代理|会员扣费)"),
            Signal("危险", 6, "安全账户"),
            Signal("危险", 5, "(告诉|提供|发给|发送给|报给|念给|说出).{0,8}验证码|验证码.{0,8}(告诉|提供|发给|报给|念给)"),
            Signal("危险", 5, "屏幕共享|共享屏幕|开启共享|投屏给"),
            Signal("危险", 4, "(下载|打开|安装).{0,6}(会议|腾讯会议|zoom|ToDesk|向日葵|远程)"),
            Signal("危险", 3, "备用金|借款|贷款|网贷|额度"),
            Signal("危险", 1, "验证码")
        ),
        requiredGroups = listOf(setOf("身份", "事由"), setOf("事由", "危险")),
        lowScore = 4, mediumScore = 7, highScore = 10,
        highRequires = setOf("危险"),
        advice = "真正的客服不会要验证码、不会让你共享屏幕或转账。请挂断，自己打官方电话核实。",
        summary = {
            when {
                // This branch comes before the verification-code check, so a page whose hits
                // mention both screen sharing and 验证码 gets the screen-sharing sentence. Any hit
                // string containing "共享" or "投屏" matches. That covers the "屏幕共享", "共享屏幕", "开启共享"
                // and "投屏给" wordings.
                it.hits.any { h -> h.contains("共享") || h.contains("投屏") } ->
                    "对方以退款、理赔为理由，让你共享屏幕，这样他能看到你的密码和验证码。"
                // Any hit containing "验证码" selects this text. That includes the plain weight-1
                // "验证码" signal, not only the weight-5 "tell or send the code" pattern, so a bare
                // mention of a code is enough once the rule has fired.
                it.hits.any { h -> h.contains("验证码") } ->
                    "对方以退款、理赔为理由，要你的验证码。验证码千万不能告诉任何人。"
                else ->
                    "这个页面以客服退款、理赔为名义，可能是冒充客服骗钱。"
            }
        }
    )

    // ───────────────── ⑥ 引流转账/安全账户 ─────────────────
    val TRANSFER = Rule(
        category = RiskCategory.TRANSFER,
        signals = listOf(
            Signal("转账", 2, "转账|汇款|打款|转入|转到|充值"),
            Signal("转账", 6, "安全账户|指定账户|监管账户"),
            Signal("施压", 3, "冻结|涉嫌|洗钱|公检法|通缉|逮捕|拘留|保证金|解冻"),
            Signal("施压", 3, "刷单|做任务.{0,4}返"),
            Signal("施压", 2, "返利|立返|佣金"),
            Signal("施压", 3, "垫付|先付款后返"),
            Signal("施压", 2, "稳赚|高回报|保本|内幕消息|带你赚钱|日赚"),
            Signal("施压", 2, "手续费|激活费|解冻费|会员费|押金"),
            Signal("保密", 4, "不要告诉(家人|别人|任何人|子女|儿女)|(要|必须)保密|不要挂(电话|断)|不要和(家人|别人)说")
        ),
        requiredGroups = listOf(setOf("转账"), setOf("施压", "保密")),
        lowScore = 4, mediumScore = 6, highScore = 9,
        advice = "公检法不会让你转账到安全账户。先不要转账，马上打电话问问家人。",
        summary = {
            when {
                // The secrecy check reads the fired groups rather than hit strings. A page that
                // both asks for secrecy and mentions 刷单 therefore gets the secrecy sentence.
                it.groups.contains("保密") ->
                    "对方让你转账，还让你别告诉家人，这几乎一定是诈骗。"
                // Only hits containing 刷单, 返利 or 垫付 lead here. A hit of "立返", "先付款后返" or "做任务…返"
                // alone contains none of these words, so it falls through to the generic
                // frozen-account sentence.
                it.hits.any { h -> h.contains("刷单") || h.contains("返利") || h.contains("垫付") } ->
                    "“刷单返利”“先垫付”都是诈骗，钱转出去就拿不回来了。"
                else ->
                    "这个页面以账户冻结、涉案等理由让你转账，这是常见的诈骗套路。"
            }
        }
    )

    /** 规则总表。 */
    val ALL = listOf(
        TRANSFER, FAKE_SERVICE, FAKE_OFFICIAL, INDUCED_DOWNLOAD, FAKE_PRIZE, AUTO_RENEW
    )
}
