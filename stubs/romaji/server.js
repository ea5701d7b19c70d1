// Stand-in for the romaji service the app calls (POST /convert {str, to, mode, romajiSystem} ->
// {result}), on 127.0.0.1 only: kuroshiro with its kuromoji analyzer converts for real. It prints
// its port once ready and ends when its standard input closes (its parent, stubs/servers, is gone).
const http = require('http');
const Kuroshiro = require('kuroshiro').default || require('kuroshiro');
const KuromojiAnalyzer = require('kuroshiro-analyzer-kuromoji');

const kuroshiro = new Kuroshiro();
kuroshiro.init(new KuromojiAnalyzer()).then(() => {
    const server = http.createServer((req, res) => {
        let body = '';
        req.on('data', chunk => { body += chunk; });
        req.on('end', async () => {
            try {
                const q = JSON.parse(body);
                const result = await kuroshiro.convert(q.str, { to: q.to, mode: q.mode, romajiSystem: q.romajiSystem });
                res.writeHead(200, { 'Content-Type': 'application/json' });
                res.end(JSON.stringify({ result }));
            } catch (e) {
                res.writeHead(400, { 'Content-Type': 'application/json' });
                res.end(JSON.stringify({ error: String(e) }));
            }
        });
    });
    server.listen(0, '127.0.0.1', () => console.log(server.address().port));
});
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
