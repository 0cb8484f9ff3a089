package pro.s3810.akibak.demo

/**
 * 宣伝の画像・ストアの撮影用のデモデータ（JSON）。
 *
 * 事務所・タレント・イベント・会場・お店・作品はすべて架空。
 * 日付は基準日 2026-10-01 から見た値。
 */
val DEMO_DATA_JSON = """
{
  "about": "宣伝の画像・ストアの撮影用の見本データ。事務所・タレント・イベント・会場・お店・作品はすべて架空。基準日は 2026-10-01（木）",
  "today": "2026-10-01",
  "agencies": [
    {
      "slug": "milky-harbor", "name": "ミルキーハーバー", "desc": "港町の配信スタジオから歌と雑談を届ける VTuber 事務所", "color": "#3F7FE0", "site": "https://example.com/milky-harbor",
      "groups": [
        { "name": "1期生", "talents": [
          { "slug": "shippou-ruru", "name": "七宝ルル", "reading": "しっぽう るる", "profile": "歌枠が得意。12/1 に 1st Concert" },
          { "slug": "suzukake-yuno", "name": "鈴懸ユノ", "reading": "すずかけ ゆの", "profile": "朝までゲーム配信" },
          { "slug": "hino-popuri", "name": "灯野ポプリ", "reading": "ひの ぽぷり", "profile": "リクエスト歌枠" },
          { "slug": "aizawa-nokuto", "name": "藍沢ノクト", "reading": "あいざわ のくと", "profile": "深夜のラジオ風雑談" }
        ] },
        { "name": "2期生", "talents": [
          { "slug": "watanuki-fuwari", "name": "綿貫ふわり", "reading": "わたぬき ふわり", "profile": "2026年9月デビュー" },
          { "slug": "shiomi-pirika", "name": "汐見ぴりか", "reading": "しおみ ぴりか", "profile": "2026年9月デビュー" },
          { "slug": "asagiri-penne", "name": "朝霧ペンネ", "reading": "あさぎり ぺんね", "profile": "2026年9月デビュー" },
          { "slug": "sumireno-rira", "name": "菫野リラ", "reading": "すみれの りら", "profile": "2026年9月デビュー" }
        ] }
      ]
    },
    {
      "slug": "kirameki-flask", "name": "きらめきフラスコ", "desc": "実験室がテーマの少人数の事務所", "color": "#D8567E", "site": "https://example.com/kirameki-flask",
      "groups": [
        { "name": "メンバー", "talents": [
          { "slug": "hotaka-itsuki", "name": "穂高イツキ", "reading": "ほだか いつき", "profile": "10/11 に 1st ソロライブ" },
          { "slug": "remonzaka-niko", "name": "檸檬坂ニコ", "reading": "れもんざか にこ", "profile": "お菓子づくり配信" }
        ] }
      ]
    },
    {
      "slug": "hoozuki-tsushin", "name": "ほおずき通信", "desc": "ゲーム実況が中心の事務所", "color": "#7A6BD8", "site": "https://example.com/hoozuki-tsushin",
      "groups": [
        { "name": "メンバー", "talents": [
          { "slug": "yuzumori-mitarashi", "name": "柚子森みたらし", "reading": "ゆずもり みたらし", "profile": "新作ゲームを最速で遊ぶ" }
        ] }
      ]
    },
    {
      "slug": "hitsujigumo-records", "name": "ひつじ雲レコード", "desc": "歌い手の VTuber が集まるレーベル", "color": "#12A9BA", "site": "https://example.com/hitsujigumo-records",
      "groups": [
        { "name": "メンバー", "talents": [
          { "slug": "hotarugawa-suzune", "name": "蛍川すずね", "reading": "ほたるがわ すずね", "profile": "10/31 にワンマンライブ" }
        ] }
      ]
    }
  ],
  "talents": [
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "1期生", "slug": "shippou-ruru", "name": "七宝ルル", "reading": "しっぽう るる" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "1期生", "slug": "suzukake-yuno", "name": "鈴懸ユノ", "reading": "すずかけ ゆの" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "1期生", "slug": "hino-popuri", "name": "灯野ポプリ", "reading": "ひの ぽぷり" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "1期生", "slug": "aizawa-nokuto", "name": "藍沢ノクト", "reading": "あいざわ のくと" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "2期生", "slug": "watanuki-fuwari", "name": "綿貫ふわり", "reading": "わたぬき ふわり" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "2期生", "slug": "shiomi-pirika", "name": "汐見ぴりか", "reading": "しおみ ぴりか" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "2期生", "slug": "asagiri-penne", "name": "朝霧ペンネ", "reading": "あさぎり ぺんね" },
    { "agency": "milky-harbor", "agencyName": "ミルキーハーバー", "group": "2期生", "slug": "sumireno-rira", "name": "菫野リラ", "reading": "すみれの りら" },
    { "agency": "kirameki-flask", "agencyName": "きらめきフラスコ", "group": "メンバー", "slug": "hotaka-itsuki", "name": "穂高イツキ", "reading": "ほだか いつき" },
    { "agency": "kirameki-flask", "agencyName": "きらめきフラスコ", "group": "メンバー", "slug": "remonzaka-niko", "name": "檸檬坂ニコ", "reading": "れもんざか にこ" },
    { "agency": "hoozuki-tsushin", "agencyName": "ほおずき通信", "group": "メンバー", "slug": "yuzumori-mitarashi", "name": "柚子森みたらし", "reading": "ゆずもり みたらし" },
    { "agency": "hitsujigumo-records", "agencyName": "ひつじ雲レコード", "group": "メンバー", "slug": "hotarugawa-suzune", "name": "蛍川すずね", "reading": "ほたるがわ すずね" }
  ],
  "events": [
    {
      "id": "demo-mh-popup", "kind": "vtuber", "name": "ミルキーハーバー 2nd Anniversary POP UP SHOP", "type": "popup", "typeLabel": "ポップアップ",
      "agency": "milky-harbor", "talents": [], "cast": [], "start": "2026-10-03", "end": "2026-11-01", "area": "東京都", "venue": "外神田ハーモニービル 2・3F",
      "url": "https://example.com/milky-harbor/popup", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-mh-popup", "akiba": "https://example.com/e/demo-mh-popup" }, "category": "anime", "hashtags": ["ミルキーハーバー", "秋葉原"], "over": false
    },
    {
      "id": "demo-akiba-stamp", "kind": "vtuber", "name": "秋葉原 秋のスタンプめぐり「アキバ★ぐるりさんぽ」", "type": "other", "typeLabel": "イベント",
      "talents": [], "cast": [], "start": "2026-10-03", "end": "2026-10-04", "area": "東京都", "venue": "外神田ハーモニー広場",
      "url": "https://example.com/akiba-stamp", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/akiba/e/demo-akiba-stamp", "akiba": "https://example.com/akiba/e/demo-akiba-stamp" }, "category": "town", "moe_page": false, "hashtags": ["秋葉原"], "over": false
    },
    {
      "id": "demo-kf-cafe", "kind": "vtuber", "name": "きらめきフラスコ × 喫茶ぽろろん コラボカフェ 第2弾", "type": "cafe", "typeLabel": "コラボカフェ",
      "agency": "kirameki-flask", "talents": ["穂高イツキ", "檸檬坂ニコ"],
      "cast": [ { "name": "穂高イツキ", "agency": "kirameki-flask", "slug": "hotaka-itsuki" }, { "name": "檸檬坂ニコ", "agency": "kirameki-flask", "slug": "remonzaka-niko" } ],
      "start": "2026-10-02", "end": "2026-10-31", "area": "東京都", "venue": "喫茶ぽろろん 秋葉原店",
      "url": "https://example.com/kirameki-flask/cafe2", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-kf-cafe", "akiba": "https://example.com/e/demo-kf-cafe" }, "category": "anime", "hashtags": ["きらめきフラスコ"], "over": false
    },
    {
      "id": "demo-itsuki-live", "kind": "vtuber", "name": "穂高イツキ 1st ソロライブ「残響ノ夜」", "type": "live", "typeLabel": "ライブ",
      "agency": "kirameki-flask", "talents": ["穂高イツキ"], "cast": [ { "name": "穂高イツキ", "agency": "kirameki-flask", "slug": "hotaka-itsuki" } ],
      "start": "2026-10-11", "end": "2026-10-11", "area": "神奈川県", "venue": "横浜ベイライトアリーナ",
      "url": "https://example.com/kirameki-flask/itsuki-live", "deadlines": [], "akiba": false, "prefs": ["14", "online"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-itsuki-live", "akiba": null }, "category": "live", "hashtags": ["穂高イツキ", "きらめきフラスコ"], "over": false
    },
    {
      "id": "demo-suzune-live", "kind": "vtuber", "name": "蛍川すずね ワンマンライブ「ゆうやけ」", "type": "live", "typeLabel": "ライブ",
      "agency": "hitsujigumo-records", "talents": ["蛍川すずね"], "cast": [ { "name": "蛍川すずね", "agency": "hitsujigumo-records", "slug": "hotarugawa-suzune" } ],
      "start": "2026-10-31", "end": "2026-10-31", "area": "東京都", "venue": "ライブガレージ末広",
      "url": "https://example.com/hitsujigumo-records/suzune-live", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-suzune-live", "akiba": "https://example.com/e/demo-suzune-live" }, "category": "live", "hashtags": ["蛍川すずね", "秋葉原"], "over": false
    },
    {
      "id": "demo-ruru-concert", "kind": "vtuber", "name": "七宝ルル 1st Concert “PRISM TIDE”", "type": "live", "typeLabel": "ライブ",
      "agency": "milky-harbor", "talents": ["七宝ルル"], "cast": [ { "name": "七宝ルル", "agency": "milky-harbor", "slug": "shippou-ruru" } ],
      "start": "2026-12-01", "end": "2026-12-01", "area": "東京都江東区", "venue": "東京ミモレットホール", "note": "18:00 開場 / 19:00 開演",
      "url": "https://example.com/milky-harbor/ruru-1st",
      "deadlines": [
        { "label": "1次先行（抽選）", "date": "2026-10-04T23:59", "source": "公式サイト" },
        { "label": "2次先行（抽選）", "date": "2026-10-19T23:59", "source": "公式サイト" }
      ],
      "akiba": false, "prefs": ["13", "online"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-ruru-concert", "akiba": null }, "category": "live", "hashtags": ["七宝ルル", "ミルキーハーバー"], "over": false
    },
    {
      "id": "demo-mh-fanmeeting", "kind": "vtuber", "name": "ミルキーハーバー ファンミーティング 2026", "type": "fanmeeting", "typeLabel": "ファンミーティング",
      "agency": "milky-harbor", "talents": [], "cast": [], "start": "2026-11-14", "end": "2026-11-15", "area": "東京都", "venue": "外神田ハーモニービル 5F",
      "url": "https://example.com/milky-harbor/fanmeeting",
      "deadlines": [ { "label": "入場券の前売り", "date": "2026-10-09", "source": "公式サイト" } ],
      "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-mh-fanmeeting", "akiba": "https://example.com/e/demo-mh-fanmeeting" }, "category": "live", "hashtags": ["ミルキーハーバー", "秋葉原"], "over": false
    },
    {
      "id": "demo-mitarashi-goods", "kind": "vtuber", "name": "柚子森みたらし 誕生日記念グッズ 2026", "type": "merch", "typeLabel": "グッズ受注",
      "agency": "hoozuki-tsushin", "talents": ["柚子森みたらし"], "cast": [ { "name": "柚子森みたらし", "agency": "hoozuki-tsushin", "slug": "yuzumori-mitarashi" } ],
      "start": "2026-09-28", "end": "2026-10-12", "area": "オンライン",
      "url": "https://example.com/hoozuki-tsushin/mitarashi-bd",
      "deadlines": [ { "label": "受注締切", "date": "2026-10-12", "source": "公式ストア" } ],
      "akiba": false, "prefs": ["online"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-mitarashi-goods", "akiba": null }, "category": "anime", "hashtags": ["柚子森みたらし", "ほおずき通信"], "over": false
    },
    {
      "id": "demo-akiba-hobby", "kind": "akiba", "name": "ホビーの小箱 秋葉原店 秋の大感謝祭", "type": "hobby", "typeLabel": "ホビー・TCG",
      "talents": [], "cast": [], "start": "2026-10-10", "end": "2026-10-12", "area": "東京都千代田区（秋葉原）", "venue": "ホビーの小箱 秋葉原店",
      "url": "https://example.com/hobby-kobako/sale", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/akiba/e/demo-akiba-hobby", "akiba": "https://example.com/akiba/e/demo-akiba-hobby" }, "category": "hobby", "moe_page": false, "hashtags": ["秋葉原"], "over": false
    },
    {
      "id": "demo-cos-photoday", "kind": "cosplay", "name": "秋色フォトデイ 屋内スタジオ撮影会", "type": "cosplay", "typeLabel": "コスプレイベント",
      "talents": [], "cast": [], "start": "2026-10-18", "end": "2026-10-18", "area": "東京都", "venue": "スタジオ・ミモザ秋葉原",
      "url": "https://example.com/cos-photoday", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-cos-photoday", "akiba": "https://example.com/e/demo-cos-photoday" }, "category": "hobby", "hashtags": ["コスプレ", "秋葉原"], "over": false
    },
    {
      "id": "demo-cos-halloween", "kind": "cosplay", "name": "アキバ・ハロウィン コスプレパレード", "type": "cosplay", "typeLabel": "コスプレイベント",
      "talents": [], "cast": [], "start": "2026-10-25", "end": "2026-10-25", "area": "東京都", "venue": "外神田ハーモニー広場",
      "url": "https://example.com/cos-halloween", "deadlines": [], "akiba": true, "prefs": ["13"], "verified": "2026-09-30",
      "pages": { "moe": "https://example.com/e/demo-cos-halloween", "akiba": "https://example.com/e/demo-cos-halloween" }, "category": "town", "hashtags": ["コスプレ", "秋葉原"], "over": false
    }
  ],
  "deadlines": [
    { "event": "demo-ruru-concert", "label": "七宝ルル 1st Concert 1次先行（抽選）", "date": "2026-10-04T23:59", "daysLeft": 3, "status": "応募した" },
    { "event": "demo-mh-fanmeeting", "label": "ミルキーハーバー ファンミーティング 2026 入場券の前売り", "date": "2026-10-09", "daysLeft": 8, "status": "未応募" },
    { "event": "demo-mitarashi-goods", "label": "柚子森みたらし 誕生日記念グッズ 2026", "date": "2026-10-12", "daysLeft": 11, "status": "未応募" },
    { "event": "demo-ruru-concert", "label": "七宝ルル 1st Concert 2次先行（抽選）", "date": "2026-10-19T23:59", "daysLeft": 18, "status": "未応募" }
  ],
  "schedule": [
    { "id": "demo-v1", "title": "【雑談】ひさしぶりにのんびり話す", "published": "2026-10-01T09:30:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v1", "talent": { "slug": "hotaka-itsuki", "name": "穂高イツキ" }, "live": true },
    { "id": "demo-v2", "title": "【歌枠】週末のうたわく", "published": "2026-10-01T21:00:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v2", "talent": { "slug": "shippou-ruru", "name": "七宝ルル" } },
    { "id": "demo-v3", "title": "【ゲーム】新作をはじめてみる", "published": "2026-10-02T20:00:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v3", "talent": { "slug": "yuzumori-mitarashi", "name": "柚子森みたらし" } },
    { "id": "demo-v4", "title": "【告知】ワンマンのお知らせ", "published": "2026-10-03T22:00:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v4", "talent": { "slug": "hotarugawa-suzune", "name": "蛍川すずね" } },
    { "id": "demo-v5", "title": "【ゲーム】朝までやる", "published": "2026-10-01T09:00:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v5", "talent": { "slug": "suzukake-yuno", "name": "鈴懸ユノ" }, "live": true },
    { "id": "demo-v6", "title": "【歌枠】リクエスト", "published": "2026-10-02T19:00:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v6", "talent": { "slug": "hino-popuri", "name": "灯野ポプリ" } },
    { "id": "demo-v7", "title": "【ゲーム】のんびり朝活", "published": "2026-10-04T10:00:00+09:00", "thumb": "", "url": "https://example.com/watch/demo-v7", "talent": { "slug": "shippou-ruru", "name": "七宝ルル" } }
  ],
  "figures": [
    { "id": "demo-f1", "name": "七宝ルル 1/7スケールフィギュア 浴衣ver.", "shop": "ホビーショップ ルーペ", "price": 24800, "status": "予約受付中", "release": "2026-10-03" },
    { "id": "demo-f2", "name": "鈴懸ユノ プライズフィギュア おすわりver.", "shop": "フィギュアの森", "price": 2980, "status": "プライズ", "release": "2026-10-09", "releaseLabel": "10/9 入荷" },
    { "id": "demo-f3", "name": "綿貫ふわり＆汐見ぴりか デフォルメフィギュア 2体セット", "shop": "ホビーショップ ルーペ", "price": 8250, "status": "予約受付中", "release": "2026-11", "releaseLabel": "11月 発売" },
    { "id": "demo-f4", "name": "灯野ポプリ 1/6スケール 星空ドレスver. 限定カラー", "shop": "ホビーの小箱", "price": 31900, "status": "発売中", "release": "2026-09-19" }
  ],
  "goods": [
    { "id": "demo-g1", "talent": "shippou-ruru", "name": "1st Concert 記念 Tシャツ", "shop": "ミルキーハーバー 公式ストア", "price": 4950, "status": "受注", "until": "2026-10-20" },
    { "id": "demo-g2", "talent": "shippou-ruru", "name": "七宝ルル アクリルスタンド", "shop": "ホビーショップ ルーペ", "price": 1980, "status": "予約", "release": "2026-11" },
    { "id": "demo-c1", "genre": "cosplay", "name": "制服風 衣装セット（S〜L）", "shop": "衣装工房ミシンの音", "price": 6980, "status": "新作" },
    { "id": "demo-c2", "genre": "cosplay", "name": "ロングウィッグ 耐熱 ピンク", "shop": "ウィッグ工房くせっ毛堂", "price": 3480, "status": "予約", "release": "2026-10-10" },
    { "id": "demo-c3", "genre": "cosplay", "name": "屋内スタジオ 平日プラン", "shop": "スタジオ・ミモザ秋葉原", "price": 4400, "status": "予約受付中" }
  ],
  "asmr": [
    { "rank": 1, "title": "添い寝・耳かき　ゆったりおやすみ時間", "circle": "よるのこもりうた", "cv": ["月見里しの"], "price": 1320, "released": "2026-09-26", "age": "全年齢" },
    { "rank": 2, "title": "雨の日の図書室で、ひそひそ読み聞かせ", "circle": "雨音のアトリエ", "cv": ["小鳥井まひる"], "price": 990, "released": "2026-09-19", "age": "全年齢" },
    { "rank": 3, "title": "カフェ店員さんのやさしい接客", "circle": "ひだまり音響", "cv": ["宮坂あおい"], "price": 1100, "released": "2026-09-29", "age": "全年齢" },
    { "rank": 4, "title": "作業用　焚き火と環境音 3時間", "circle": "ねむりぎわ研究所", "cv": [], "price": 770, "released": "2026-09-12", "age": "全年齢" }
  ],
  "tcg": {
    "games": ["ほしくずタクティクス", "ネビュラ・クラウン"],
    "source": "カードショップ灯台",
    "date": "2026-09-30",
    "prices": [
      { "game": "ほしくずタクティクス", "card": "星環竜オルビス（プリズムレア）", "price": 49800, "diff": 4000 },
      { "game": "ほしくずタクティクス", "card": "灯守りのミルフィ（シークレット）", "price": 15800, "diff": -600 },
      { "game": "ほしくずタクティクス", "card": "白銀騎士エルガード（記念版）", "price": 21380, "diff": 380 },
      { "game": "ほしくずタクティクス", "card": "霧幻獣ネムリス（スーパーレア）", "price": 20780, "diff": 0 }
    ]
  },
  "oshi": [
    { "key": "agency:milky-harbor", "name": "ミルキーハーバー", "sub": "事務所ぜんぶ", "color": "#3F7FE0", "tier": "top" },
    { "key": "talent:kirameki-flask/hotaka-itsuki", "name": "穂高イツキ", "sub": "きらめきフラスコ", "color": "#D8567E", "tier": "oshi" },
    { "key": "genre:cosplay", "name": "コスプレ", "sub": "ジャンル", "color": "#EE5C97", "tier": "oshi" },
    { "key": "talent:hoozuki-tsushin/yuzumori-mitarashi", "name": "柚子森みたらし", "sub": "ほおずき通信", "color": "#7A6BD8", "tier": "yuru" },
    { "key": "talent:hitsujigumo-records/hotarugawa-suzune", "name": "蛍川すずね", "sub": "ひつじ雲レコード", "color": "#12A9BA", "tier": "yuru" },
    { "key": "tcg:orbis", "name": "星環竜オルビス", "sub": "ほしくずタクティクス", "color": "#E89B1C", "tier": "kini" },
    { "key": "tcg:nebula-crown", "name": "ネビュラ・クラウン", "sub": "ジャンル", "color": "#E8B400", "tier": "kini" },
    { "key": "cv:月見里しの", "name": "月見里しの", "sub": "ASMR の CV", "color": "#8C6BE0", "tier": "oshi" },
    { "key": "circle:雨音のアトリエ", "name": "雨音のアトリエ", "sub": "ASMR のサークル", "color": "#12A9BA", "tier": "yuru" }
  ],
  "my": {
    "go": ["demo-mh-popup", "demo-itsuki-live"],
    "kini": ["demo-akiba-stamp", "demo-suzune-live"],
    "phoneCalendar": [ { "date": "2026-10-03", "time": "14:00", "title": "歯医者", "calendar": "Google・個人" } ]
  },
  "news": {
    "items": [
      { "id": "demo-n1", "kind": "info", "priority": "normal", "title": "通知を受け取る時間を選べるようになりました", "body": "設定 › 通知 › 通知してよい時間で、夜中など通知を止めたい時間帯を決められます。", "published_at": "2026-10-01T07:30:00+09:00" },
      { "id": "demo-n2", "kind": "maintenance", "priority": "important", "title": "10/5(月) 2:00〜4:00 メンテナンスのお知らせ", "body": "", "published_at": "2026-09-28T12:00:00+09:00", "starts_at": "2026-10-05T02:00:00+09:00", "ends_at": "2026-10-05T04:00:00+09:00" },
      { "id": "demo-n3", "kind": "info", "priority": "normal", "title": "ASMR の CV・サークルを推しにできるようになりました", "body": "「さがす › ASMR」で名前を押すと、その人の新作の一覧が開きます。", "published_at": "2026-09-30T18:00:00+09:00" },
      { "id": "demo-n4", "kind": "info", "priority": "normal", "title": "LINE でログインできるようになりました", "body": "設定 › アカウントで、Apple・Google・LINE のログイン方法をつないだり外したりできます。", "published_at": "2026-09-24T12:00:00+09:00" }
    ],
    "oshi": [
      { "title": "七宝ルル 1st Concert 1次先行の締切まであと3日", "kind": "deadline", "at": "2026-10-01T08:00:00+09:00", "event": "demo-ruru-concert" },
      { "title": "穂高イツキ 1st ソロライブの詳細が出ました", "kind": "new", "at": "2026-09-29T18:00:00+09:00", "event": "demo-itsuki-live" },
      { "title": "ゆる推しのまとめ（3件）", "kind": "digest", "at": "2026-09-26T10:00:00+09:00" }
    ]
  }
}
""".trimIndent() + "\n"
