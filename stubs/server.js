#!/usr/bin/env node
// Stand-in for the backend of the lanritec.ir Android app, for running and testing the app here.
// It follows the backend contract that the app's requests imply: every endpoint is POST /<name> with a form-encoded body, and the
// answers are computed from the seed data in data.json, kept in memory (writes are never saved).
// Media (covers, a short mp3 and mp4, zips) are served from ./media with HTTP Range support, and
// every media URL in an answer is built from the request's Host header.
// Usage: node stubs/server.js [PORT]   (default 8080; 0 = any free port). Listens on 127.0.0.1 only
// and prints one line "listening <port>" on stdout. Set STUB_LOG=1 to log requests on stderr.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const MEDIA = path.join(__dirname, 'media');
const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const PAGE = 6;          // category and search pages
const ARTIST_PAGE = 3;   // artist_profile lists
const CM_PAGE = 50;      // comments
const MP3 = 'tone.mp3', MP4 = 'clip.mp4', ALBUM_ZIP = 'album.zip';
const TYPE_FA = { music: 'تک آهنگ', album: 'آلبوم', video: 'موزیک ویدیو' };
const MOVIE_KIND_FA = { 'فیلم': 'movie', 'سریال': 'serial', 'انیمیشن': 'animation', 'مستند': 'documentary' };
const SEARCH_MUSIC = { mp3: 'music', music: 'music', album: 'album', video: 'video' };
const SEARCH_MOVIE = ['movie', 'serial', 'animation', 'documentary'];

const likes = new Map(); // "<type>:<id>" -> Set of device_id
let nextCommentId = db.comments.reduce((m, c) => Math.max(m, c.id), 0) + 1;

// ---------- helpers ----------
const own = (o, k) => (Object.prototype.hasOwnProperty.call(o, k) ? o[k] : undefined);
const S = v => (v === undefined || v === null ? '' : String(v));
const err = txt => ({ status: 'error', txt });
const digits = s => S(s).replace(/[۰-۹]/g, d => String(d.charCodeAt(0) - 0x6f0)).replace(/[٠-٩]/g, d => String(d.charCodeAt(0) - 0x660));
const norm = s => S(s).toLowerCase().replace(/ي/g, 'ی').replace(/ك/g, 'ک').replace(/[\u200c\s]+/g, ' ').trim();
const emailOk = e => /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(S(e).trim());
const intOf = v => (/^\d+$/.test(digits(v).trim()) ? parseInt(digits(v), 10) : null);
const pageOf = v => { const n = intOf(v); return n && n >= 1 ? n : null; };
const slice = (list, n, size) => list.slice((n - 1) * size, n * size);
const newest = list => list.slice().sort((a, b) => (a.date < b.date ? 1 : a.date > b.date ? -1 : b.id - a.id));
const matches = (text, ...fields) => !norm(text) || fields.some(f => norm(f).includes(norm(text)));
const nowFa = () => {
  const d = new Date();
  return d.toLocaleDateString('fa-IR', { year: 'numeric', month: '2-digit', day: '2-digit' }) + ' ' +
    d.toLocaleTimeString('fa-IR', { hour: '2-digit', minute: '2-digit', hour12: false });
};

const artistById = id => db.artists.find(a => a.id === intOf(id));
const musicById = id => db.music.find(m => m.id === intOf(id));
const movieById = id => db.movies.find(m => m.id === intOf(id));
const videowsById = id => db.videows.find(v => v.id === intOf(id));
const userByHash = h => (S(h) ? db.users.find(u => u.hash === S(h)) : undefined);
const STORES = { music: db.music, movie: db.movies, videows: db.videows, artist: db.artists };
const findPost = (type, id) => (own(STORES, type) || []).find(p => p.id === intOf(id));

const likeCount = (type, p) => p.like + (likes.get(type + ':' + p.id) || new Set()).size;
const commentsOf = (type, id) => db.comments.filter(c => c.type === type && c.post === id);

// ---------- item builders (ctx.base = "http://<Host>") ----------
const img = (ctx, name) => `${ctx.base}/media/${name}.png`;
const file = (ctx, name) => `${ctx.base}/media/${name}`;
const link = (title, fileName, url, type, action) =>
  ({ link_title: title, link_file_name: fileName, link_url: url, link_type: type, link_action: action });

function musicItem(ctx, m) {
  const a = artistById(m.artist);
  return {
    id: m.id, artistfa: a.name, artisten: a.nameen, trackfa: m.trackfa, tracken: m.tracken,
    image: img(ctx, m.img), imagethumb: img(ctx, m.img), like: likeCount('music', m),
    comment: commentsOf('music', m.id).length, view: m.view, type: TYPE_FA[m.kind],
  };
}

function movieItem(ctx, m) {
  return {
    id: m.id, name: m.name, price: m.price, image: img(ctx, m.img), imagethumb: img(ctx, m.img),
    url: `${ctx.base}/${m.kind}/${m.id}`, subtitle: m.subtitles.length ? '1' : '0', dubbed: m.dubbed,
    comment: commentsOf('movie', m.id).length, like: likeCount('movie', m), imdb: m.imdb,
    desc: m.desc, view: m.view, type: m.kind,
  };
}

function videowsItem(ctx, v) {
  return { ID: v.id, Artist: artistById(v.artist).name, Track: v.track, Image: img(ctx, v.img), View: v.view };
}

function artistListItem(ctx, a) {
  return { id: a.id, name: a.name, nameen: a.nameen, image: img(ctx, a.img), expertise: a.expertise, follower: a.follower, art_hash: a.art_hash };
}

function playlistTrack(ctx, m) {
  const a = artistById(m.artist);
  return { id: m.id, artistfa: a.name, artisten: a.nameen, trackfa: m.trackfa, tracken: m.tracken, image: img(ctx, m.img), imagethumb: img(ctx, m.img), playlink: file(ctx, MP3) };
}

function musicLinks(ctx, m) {
  const a = artistById(m.artist), fn = `${a.nameen}-${m.tracken}`;
  if (m.kind === 'album') {
    return [link('آلبوم ' + m.trackfa, '', 'title', 'title', 'title')]
      .concat(m.tracks.map((t, i) => link(`${i + 1}. ${t.fa}`, `${a.nameen}-${t.en}`, file(ctx, MP3), 'play', 'play')))
      .concat([link('دانلود', '', 'title', 'title', 'title'), link('دانلود کامل آلبوم (zip)', fn, file(ctx, ALBUM_ZIP), 'zip', 'download')]);
  }
  if (m.kind === 'video') return m.video.map(q => link(`دانلود با کیفیت ${q}p`, fn, file(ctx, MP4), 'mp4', 'download'));
  // The app streams the last row's link_url, so the mp3 row comes last.
  return [link('دانلود با کیفیت 320', fn, file(ctx, MP3), 'mp3', 'download'), link('دانلود با کیفیت 128', fn, file(ctx, MP3), 'mp3', 'download')];
}

function movieLinks(ctx, m) {
  return m.links.map(l => l.action === 'title' ? link(l.title, '', 'title', 'title', 'title')
    : l.action === 'web' ? link(l.title, '', ctx.base + l.url, 'web', 'web')
    : link(l.title, `${m.nameen}-${m.year}`, file(ctx, l.file), path.extname(l.file).slice(1), l.action));
}

function commentRows(type, id) {
  const all = commentsOf(type, id), rows = [];
  all.filter(c => !c.parent).sort((a, b) => b.id - a.id).forEach(c => {
    rows.push(c);
    all.filter(r => r.parent === c.id).sort((a, b) => a.id - b.id).forEach(r => rows.push(r));
  });
  return rows.map(c => ({
    cm_comment: c.text, cm_type: c.parent ? 'reply' : 'comment', cm_id: c.id,
    cm_ic_name: (Array.from(S(c.name).trim())[0] || '?').toUpperCase(), cm_name: c.name, cm_time: c.time,
  }));
}

function artistLists(a) {
  const mine = kind => newest(db.music.filter(m => m.artist === a.id && m.kind === kind));
  return { music: mine('music'), video: mine('video'), album: mine('album') };
}

// ---------- endpoints ----------
const routes = {
  status: () => 'ok',

  home(ctx) {
    return {
      slider: db.slider.map(s => {
        const m = s.action === 'musicpost' ? musicById(s.link) : null, mv = s.action === 'moviepost' ? movieById(s.link) : null;
        return {
          image: img(ctx, s.img),
          artist: m ? artistById(m.artist).name : mv ? mv.name : s.artist,
          track: m ? m.trackfa : mv ? mv.nameen : s.track,
          action: s.action,
          link: s.action === 'web' ? ctx.base + s.link : S(s.link),
        };
      }),
      special: newest(db.music.filter(m => m.special)).map(m => musicItem(ctx, m)),
      music: newest(db.music).slice(0, PAGE).map(m => musicItem(ctx, m)),
      movie: newest(db.movies).slice(0, PAGE).map(m => movieItem(ctx, m)),
      artist: db.artists.map(a => artistListItem(ctx, a)),
      playlist: db.playlists.map(p => ({ id: p.id, title: p.title, image: img(ctx, p.img), count: p.tracks.length })),
      videows: newest(db.videows).slice(0, PAGE).map(v => videowsItem(ctx, v)),
    };
  },

  category(ctx, p) {
    const build = own({ music: musicItem, movie: movieItem, videows: videowsItem }, p.type);
    if (!build) return err('نوع دسته‌بندی نامعتبر است');
    if (p.category !== 'special' && p.category !== 'new') return err('دسته‌بندی نامعتبر است');
    const n = pageOf(p.page_number);
    if (!n) return err('شماره صفحه نامعتبر است');
    const list = STORES[p.type].filter(x => p.category === 'new' || x.special);
    return slice(newest(list), n, PAGE).map(x => build(ctx, x));
  },

  bookmark(ctx, p) {
    const build = own({ music: musicItem, movie: movieItem, videows: videowsItem }, p.type);
    if (!build) return err('نوع نامعتبر است');
    const ids = [...new Set(S(p.postsid).split(',').map(intOf).filter(id => id !== null))];
    return ids.map(id => findPost(p.type, id)).filter(Boolean).map(x => build(ctx, x));
  },

  search(ctx, p) {
    const n = pageOf(p.pagenumber);
    if (!n) return err('شماره صفحه نامعتبر است');
    if (p.types === 'more') {
      if (own(SEARCH_MUSIC, p.cat)) {
        const list = db.music.filter(m => m.kind === SEARCH_MUSIC[p.cat]).filter(m => {
          const a = artistById(m.artist);
          return matches(p.text, m.trackfa, m.tracken, a.name, a.nameen);
        });
        return slice(newest(list), n, PAGE).map(m => musicItem(ctx, m));
      }
      if (SEARCH_MOVIE.includes(p.cat)) {
        const list = db.movies.filter(m => m.kind === p.cat && matches(p.text, m.name, m.nameen));
        return slice(newest(list), n, PAGE).map(m => movieItem(ctx, m));
      }
      return err('نوع جستجو نامعتبر است');
    }
    if (p.types === 'advanced') {
      const set = v => S(v) !== '' && S(v) !== '-';
      const kind = set(p.type) ? own(MOVIE_KIND_FA, p.type) : null;
      if (set(p.type) && !kind) return err('نوع فیلم نامعتبر است');
      let rate = null;
      if (set(p.rate)) {
        const r = /^بالاتر از\s*(\d+(?:\.\d+)?)$/.exec(digits(p.rate).trim());
        if (!r) return err('امتیاز نامعتبر است');
        rate = parseFloat(r[1]);
      }
      const genres = [p.genre1, p.genre2].filter(set);
      if (!kind && rate === null && !genres.length && norm(p.text).length < 3) return err('حداقل یک مورد جستجو را مشخص کنید');
      const list = db.movies.filter(m => (!kind || m.kind === kind) && (rate === null || parseFloat(m.imdb) >= rate) &&
        genres.every(g => m.genres.includes(g)) && matches(p.text, m.name, m.nameen));
      return slice(newest(list), n, PAGE).map(m => movieItem(ctx, m));
    }
    return err('نوع جستجو نامعتبر است');
  },

  playlist(ctx, p) {
    const pl = db.playlists.find(x => x.id === intOf(p.plid));
    if (!pl) return err('لیست پخش یافت نشد');
    return { Title: pl.title, Image: img(ctx, pl.img), MusicList: pl.tracks.map(musicById).filter(Boolean).map(m => playlistTrack(ctx, m)) };
  },

  'music-more'(ctx, p) {
    const m = musicById(p.post_id);
    if (!m) return err('پست یافت نشد');
    m.view++;
    const a = artistById(m.artist), has = q => (m.kind === 'video' && m.video.includes(q) ? file(ctx, MP4) : '');
    const related = newest(db.music.filter(x => x.id !== m.id && x.artist === m.artist))
      .concat(newest(db.music.filter(x => x.artist !== m.artist && x.kind === m.kind))).slice(0, 6);
    return {
      ArtistFa: a.name, TrackFa: m.trackfa, Lyrics: m.lyrics, ArtistEn: a.nameen, TrackEn: m.tracken,
      ImageThumb: img(ctx, m.img), PostType: m.kind, Like: likeCount('music', m), View: m.view, Date: m.date,
      Comment: commentsOf('music', m.id).length, ShareText: `${a.name} - ${m.trackfa}\n${ctx.base}/${m.kind}/${m.id}`,
      Video480: has('480'), Video720: has('720'), Video1080: has('1080'), Image: img(ctx, m.img),
      PermDownload: m.perm, link_download: m.perm === '0' ? musicLinks(ctx, m) : [],
      relatedpost: related.map(x => musicItem(ctx, x)),
    };
  },

  'music-details'(ctx, p) {
    const m = musicById(p.post_id);
    if (!m || m.kind !== 'music') return err('آهنگ یافت نشد');
    const a = artistById(m.artist);
    return { Music128: file(ctx, MP3), ArtistEn: a.nameen, TrackEn: m.tracken, ImageThumb: img(ctx, m.img), ArtistFa: a.name, TrackFa: m.trackfa };
  },

  'movie-more'(ctx, p) {
    const m = movieById(p.post_id);
    if (!m) return err('پست یافت نشد');
    m.view++;
    return {
      Image: img(ctx, m.img), Description: m.description, Name: m.name,
      Line1: 'نام انگلیسی: ' + m.nameen, Line2: 'ژانر: ' + m.genres.join('، '), Line3: 'امتیاز IMDB: ' + m.imdb,
      Line4: 'کارگردان: ' + m.director, Line5: `محصول: ${m.country} ${m.year} - ${m.duration}`,
      Line6: 'قیمت: ' + m.price + (m.dubbed === '1' ? ' - دوبله فارسی' : ''),
      Like: likeCount('movie', m), View: m.view, Date: m.date,
      ShareText: `${m.name}\n${ctx.base}/${m.kind}/${m.id}`, Comment: commentsOf('movie', m.id).length,
      link_download: movieLinks(ctx, m),
    };
  },

  subtitle(ctx, p) {
    const m = movieById(p.post_id);
    if (!m) return err('پست یافت نشد');
    return m.subtitles.map(s => ({ sub_name: s.name, sub_url: file(ctx, s.file), sub_lang: s.lang }));
  },

  'videows-more'(ctx, p) {
    const v = videowsById(p.post_id);
    if (!v) return err('پست یافت نشد');
    v.view++;
    const a = artistById(v.artist);
    return {
      Artist: a.name, Track: v.track, Image: img(ctx, v.img), Like: likeCount('videows', v), View: v.view, Date: v.date,
      FileUrl: file(ctx, MP4), Comment: commentsOf('videows', v.id).length,
      ShareText: `${a.name} - ${v.track}\n${ctx.base}/videows/${v.id}`, Lyrics: v.lyrics,
      link_download: v.links.map(l => link(l.title, `${a.nameen}-${v.track}`, file(ctx, l.file), path.extname(l.file).slice(1), 'download')),
    };
  },

  comment(ctx, p) {
    if (!['music', 'movie', 'videows'].includes(p.type)) return err('نوع نامعتبر است');
    const post = findPost(p.type, p.post_id), n = pageOf(p.page_number);
    if (!post) return err('پست یافت نشد');
    if (!n) return err('شماره صفحه نامعتبر است');
    return slice(commentRows(p.type, post.id), n, CM_PAGE);
  },

  send_comment(ctx, p) {
    if (!['music', 'movie', 'videows'].includes(p.type)) return err('نوع نامعتبر است');
    const post = findPost(p.type, p.post_id);
    if (!post) return err('پست یافت نشد');
    const text = S(p.comment).trim();
    if (!text) return err('لطفا متن دیدگاه را بنویسید');
    if (text.length > 1000) return err('متن دیدگاه طولانی است');
    let name = S(p.user_name).trim(), email = S(p.user_email).trim();
    if (S(p.user_hash)) {
      const u = userByHash(p.user_hash);
      if (!u) return err('حساب کاربری یافت نشد، دوباره وارد شوید');
      name = u.name; email = u.email;
    } else {
      if (!name) return err('لطفا نام خود را وارد کنید');
      if (!emailOk(email)) return err('ایمیل وارد شده معتبر نیست');
    }
    let parent = 0;
    if (S(p.parent) !== '' && S(p.parent) !== '0') {
      const c = db.comments.find(x => x.id === intOf(p.parent) && x.type === p.type && x.post === post.id);
      if (!c) return err('دیدگاهی که به آن پاسخ می‌دهید یافت نشد');
      parent = c.parent || c.id;
    }
    // A timed-out request is sent again by the app: the same comment twice in a row is stored once.
    const last = db.comments[db.comments.length - 1];
    if (!(last && last.post === post.id && last.type === p.type && last.parent === parent && last.name === name && last.text === text)) {
      db.comments.push({ id: nextCommentId++, post: post.id, type: p.type, parent, name, email, text, time: nowFa() });
    }
    return { status: 'ok', txt: parent ? 'پاسخ شما ثبت شد' : 'دیدگاه شما ثبت شد' };
  },

  like(ctx, p) {
    const post = findPost(p.type, p.post_id);
    if (!post) return { status: 'error', txt: 'مورد یافت نشد', icn: 'like' };
    if (!S(p.device_id)) return { status: 'error', txt: 'شناسه دستگاه ارسال نشده است', icn: 'like' };
    const key = p.type + ':' + post.id;
    if (!likes.has(key)) likes.set(key, new Set());
    const set = likes.get(key), liked = set.has(p.device_id);
    const answer = (status, txt) => ({ status, txt, icn: set.has(p.device_id) ? 'unlike' : 'like', likecount: likeCount(p.type, post) });
    if (p.status === 'like') {
      if (liked) return answer('error', 'شما قبلا این مورد را لایک کرده‌اید');
      set.add(p.device_id);
      return answer('ok', 'ثبت شد');
    }
    if (p.status === 'unlike') {
      if (!liked) return answer('error', 'شما این مورد را لایک نکرده‌اید');
      set.delete(p.device_id);
      return answer('ok', 'لایک شما برداشته شد');
    }
    return answer('error', 'درخواست نامعتبر است');
  },

  follow(ctx, p) {
    const u = userByHash(p.hash);
    if (!u) return err('برای دنبال کردن ابتدا وارد حساب کاربری شوید');
    const a = artistById(p.artist_id);
    if (!a) return err('هنرمند یافت نشد');
    if (S(p.art_hash) && p.art_hash !== a.art_hash) return err('شناسه هنرمند نامعتبر است');
    // Idempotent: the app's local follow list is per device, the server's per user.
    const following = u.follows.includes(a.id);
    const answer = txt => ({ status: 'ok', txt, follower: a.follower });
    if (p.action === 'follow') {
      if (following) return answer('شما این هنرمند را دنبال می‌کنید');
      u.follows.push(a.id); a.follower++;
      return answer('هنرمند دنبال شد');
    }
    if (p.action === 'unfollow') {
      if (!following) return answer('شما این هنرمند را دنبال نمی‌کنید');
      u.follows = u.follows.filter(id => id !== a.id); a.follower = Math.max(0, a.follower - 1);
      return answer('دنبال کردن هنرمند لغو شد');
    }
    return err('درخواست نامعتبر است');
  },

  artist_profile(ctx, p) {
    const a = artistById(p.artist_id);
    if (!a) return err('هنرمند یافت نشد');
    const lists = artistLists(a), item = m => musicItem(ctx, m);
    if (S(p.artist_type) !== '') {
      const n = pageOf(p.artist_page);
      if (!own(lists, p.artist_type)) return err('نوع نامعتبر است');
      if (!n) return err('شماره صفحه نامعتبر است');
      return slice(lists[p.artist_type], n, ARTIST_PAGE).map(item);
    }
    a.view++;
    return {
      name: a.name, bio: a.bio, image: img(ctx, a.img), image_poster: img(ctx, a.poster),
      count_music: lists.music.length, count_video: lists.video.length, count_album: lists.album.length,
      follower: a.follower, view: a.view, like: likeCount('artist', a), art_notif_id: a.art_hash,
      sharetext: `${a.name}\n${ctx.base}/artist/${a.id}`,
      music: slice(lists.music, 1, ARTIST_PAGE).map(item), video: slice(lists.video, 1, ARTIST_PAGE).map(item),
      album: slice(lists.album, 1, ARTIST_PAGE).map(item),
    };
  },

  user(ctx, p) {
    const u = userByHash(p.hash);
    if (p.action === 'details') return u ? { user: u.name, email: u.email, number: u.number } : 'error';
    if (p.action !== 'details_update') return 'error';
    const no = result => ({ response: 'error', result });
    if (!u) return no('حساب کاربری یافت نشد، دوباره وارد شوید');
    const name = S(p.user).trim(), email = S(p.email).trim(), number = digits(p.number).trim(), pass = S(p.password);
    if (name.length < 3) return no('نام باید حداقل ۳ حرف باشد');
    if (!emailOk(email)) return no('ایمیل وارد شده معتبر نیست');
    if (db.users.some(x => x !== u && x.email.toLowerCase() === email.toLowerCase())) return no('این ایمیل قبلا ثبت شده است');
    if (number !== '' && !/^\d{11}$/.test(number)) return no('شماره موبایل باید ۱۱ رقم باشد');
    if (pass !== '' && pass.length < 5) return no('رمز عبور باید حداقل ۵ حرف باشد');
    Object.assign(u, { name, email, number }, pass ? { password: pass } : {});
    return { response: 'success', result: 'اطلاعات شما با موفقیت ذخیره شد' };
  },

  login(ctx, p) {
    const email = S(p.email).trim().toLowerCase(), pass = S(p.password);
    if (!email || !pass) return { response: 'error', result: 'ایمیل و رمز عبور را وارد کنید' };
    const u = db.users.find(x => x.email.toLowerCase() === email && x.password === pass);
    if (!u) return { response: 'error', result: 'ایمیل یا رمز عبور اشتباه است' };
    return { response: 'success', result: `${u.name} عزیز، خوش آمدید`, hash: u.hash, user: u.name, email: u.email };
  },

  contact_us(ctx, p) {
    const name = S(p.name).trim(), email = S(p.email).trim(), text = S(p.text).trim();
    if (!name) return err('لطفا نام خود را وارد کنید');
    if (!emailOk(email)) return err('ایمیل وارد شده معتبر نیست');
    if (!text) return err('لطفا متن پیام را بنویسید');
    db.messages.push({ name, email, text, device_id: S(p.device_id), time: nowFa() });
    return { status: 'ok', txt: 'پیام شما با موفقیت ارسال شد' };
  },
};

// ---------- HTTP ----------
const TYPES = { '.png': 'image/png', '.mp3': 'audio/mpeg', '.mp4': 'video/mp4', '.zip': 'application/zip', '.srt': 'text/plain; charset=utf-8' };

function send(res, code, body, type) {
  const buf = Buffer.from(body, 'utf8');
  res.writeHead(code, { 'Content-Type': type || 'text/plain; charset=utf-8', 'Content-Length': buf.length });
  res.end(buf);
}

function parseForm(text, into) {
  for (const part of text.split('&')) {
    if (!part) continue;
    const i = part.indexOf('=');
    const dec = s => { try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch (e) { return s; } };
    into[dec(i < 0 ? part : part.slice(0, i))] = i < 0 ? '' : dec(part.slice(i + 1));
  }
  return into;
}

function serveMedia(req, res, name) {
  const fp = path.join(MEDIA, path.basename(name));
  fs.stat(fp, (e, st) => {
    if (e || !st.isFile() || path.basename(name) !== name) return send(res, 404, 'error');
    const head = { 'Content-Type': TYPES[path.extname(fp)] || 'application/octet-stream', 'Accept-Ranges': 'bytes' };
    let start = 0, end = st.size - 1, code = 200;
    const r = /^bytes=(\d*)-(\d*)$/.exec(S(req.headers.range).trim());
    if (r && (r[1] !== '' || r[2] !== '')) {
      if (r[1] === '') start = Math.max(0, st.size - parseInt(r[2], 10));
      else { start = parseInt(r[1], 10); if (r[2] !== '') end = Math.min(end, parseInt(r[2], 10)); }
      if (start > end || start >= st.size) {
        res.writeHead(416, { 'Content-Range': `bytes */${st.size}`, 'Content-Type': 'text/plain; charset=utf-8' });
        return res.end();
      }
      code = 206;
      head['Content-Range'] = `bytes ${start}-${end}/${st.size}`;
    }
    head['Content-Length'] = end - start + 1;
    res.writeHead(code, head);
    if (req.method === 'HEAD') return res.end();
    fs.createReadStream(fp, { start, end }).pipe(res);
  });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://x');
  let name;
  try { name = decodeURIComponent(url.pathname.slice(1)); } catch (e) { return send(res, 400, 'error'); }
  const host = /^[\w.\-\[\]:]+$/.test(S(req.headers.host)) ? req.headers.host : `127.0.0.1:${server.address().port}`;
  const ctx = { base: 'http://' + host };
  if (process.env.STUB_LOG) process.stderr.write(`${req.method} ${req.url}\n`);
  if ((req.method === 'GET' || req.method === 'HEAD') && name.startsWith('media/')) return serveMedia(req, res, name.slice(6));
  if (req.method === 'GET' && name === '') {
    return send(res, 200, '<!doctype html><meta charset="utf-8"><title>سرور آزمایشی</title><p dir="rtl">این سرور آزمایشی به جای سرور اصلی برنامه پاسخ می‌دهد.</p>',
      'text/html; charset=utf-8');
  }
  const route = Object.prototype.hasOwnProperty.call(routes, name) ? routes[name] : null;
  if (!route) return send(res, 404, 'error');
  const chunks = [];
  let size = 0;
  req.on('data', c => { size += c.length; if (size > 1 << 20) req.destroy(); else chunks.push(c); });
  req.on('end', () => {
    const params = parseForm(url.search.slice(1), {});
    parseForm(Buffer.concat(chunks).toString('utf8'), params);
    let out;
    try { out = route(ctx, params); } catch (e) {
      process.stderr.write(`${name}: ${e.stack}\n`);
      return send(res, 500, 'error');
    }
    if (typeof out === 'string') return send(res, 200, out);
    send(res, 200, JSON.stringify(out), 'application/json; charset=utf-8');
  });
});

const arg = process.argv[2] === undefined ? '8080' : process.argv[2];
if (!/^\d+$/.test(arg) || +arg > 65535) {
  process.stderr.write('usage: node stubs/server.js [PORT]\n');
  process.exit(2);
}
server.on('error', e => { process.stderr.write(`server.js: ${e.message}\n`); process.exit(1); });
server.listen(+arg, '127.0.0.1', () => process.stdout.write(`listening ${server.address().port}\n`));
