package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.SoundPlayer;
import com.melmetro.android.game.yopuzzle.tray.PieceController;
import com.melmetro.android.game.yopuzzle.util.Dimens;
import com.melmetro.android.game.yopuzzle.util.Geometry;

public class GameView extends BaseBoardView {

	private boolean zoomable; // 확대 허용 여부
	
	private float zoom;
	private boolean dragLocked; // 퍼즐 완성 후 드래그 잠금 여부
	
	private boolean panning = false; // 보드가 스크롤 중인지 여부
	private boolean pinching = false; // 확대 중인지 여부
	
	private int indicatorWidth, indicatorHeight;
	
	private int scaledWidth, scaledHeight; // 실제 확대 크기
	
    /** 
     * 차지하는 전체 크기가 화면보다 클 때 스크롤 하기위한 변수들.
     * 픽셀단위 좌표로 스크롤된 정도
     */
    private float scrollX, scrollY; 
    
    /** 스크롤 할 수 있는 최소값. 보드크기 - 스케일된 크기 */
    private int minScrollX, minScrollY; 

    /** 미니맵 축척 */
    private float scale;

    private Paint highlightPaint;
    private Paint minimapPaint;
    
    private RectF minimapRect; // 미니맵(축소된 전체 보드) 영역
    private RectF viewport; // 미니맵 안의 현재 화면 영역
    
    /** 두손가락 줌에서 터치 시작 거리 */
    private float startDistance; 
    
    /** 두손가락 줌에서 터치 시작 줌값 */
    private float startZoom;
    
    /** 그림자용 페인트 */
	private Paint shadowPaint;
	
	/** 그림자 띄우는 정도 */
	private int shadowOffset;
	private float pieceOffsetX, pieceOffsetY;
	
	/** 터치 시작 위치와 시각 */
	private float downX, downY;
	private long downTime;
	
	private boolean hintsOn = false;
	private long lastTapTime = 0;
	private boolean showShadow;
	private boolean showGrid;
	private boolean trayVisible;
	
	private Bitmap cacheBitmap;
	
	private long lastFrameTime = 0;

 
	public GameView(Context context, Handler handler) {
		
		super(context, handler);

		trayColumns = 6;
		dragEnabled = true;
		tapEnabled = true;
		scrollable = true;

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(false);
		shadowPaint.setColorFilter(getShadowColorFilter());
		shadowOffset = Dimens.dp(6);
		
		minimapRect = new RectF();
		viewport = new RectF();
		
		highlightPaint = new Paint();
		highlightPaint.setColor(0x80FF0000);
		highlightPaint.setStrokeWidth(Dimens.dp(10));
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setAntiAlias(false);
		
		// 미니맵 테두리용 페인트
		minimapPaint = new Paint();
		minimapPaint.setColor(0x80FFFFFF);
		minimapPaint.setStrokeWidth(Dimens.dp(2));
		minimapPaint.setStyle(Paint.Style.STROKE);
		minimapPaint.setAntiAlias(false);
		
		pieceController = new PieceController(board);
		setTraySizeMode(settings.traySizeMode);
		
		// 트레이에서 드래그 할 때
		pieceController.setDragListener(new PieceController.PieceDragListener() {
			@Override
			public void onDragStart(Piece p, float touchX, float touchY) {
				p.moveTo(touchX, touchY);
				p.state = 0; // 트레이 -> 보드
				board.raise(p);
				selected = p;
				startDrag(selected, touchX, touchY);
			}
		});
	}    
	
	/** 힌트 표시 전환. 놓을 수 있는 조각만 보이도록 함 */
	@Override
	public boolean toggleHint() {

		hintsOn = !hintsOn;
		
		// 탑재 가능한 조각만 보이도록 설정
		int n = board.pieces.size();
		for (int i = 0; i < n; i++) {
			Piece piece = board.pieces.get(i);
			// Every piece is made visible before filtering, so turning hints off shows all pieces
			// again.
			piece.active = true; // 일단 보이도록 함
			if (hintsOn && !board.isHintPiece(piece)) {
				piece.active = false;
			}
		}

		pieceController.setHintMode(hintsOn);
		
		postInvalidate();
		
		return hintsOn;
	}
	
	/** 설정 변경때 호출됨 */
	@Override
	public void applySettings() {
		
		showShadow = settings.pieceShadow;
		showGrid = settings.pieceSort;
		if (showGrid) {
			// 그리드 표시인 경우 조각들 정렬
			board.clearLayout();
		}
				
		// 트레이 표시 설정이 바뀐 경우
		if (trayVisible != settings.piecesTray) {
			trayVisible = settings.piecesTray;
			// The tray is rebuilt from scratch, which prevents duplicate entries. Turning the tray
			// off moves its pieces onto the board and then resets the layout.
			pieceController.clear();
				
			if (trayVisible) {
				int n = board.pieces.size();
				for (int i = 0; i < n; i++) {
					Piece piece = board.pieces.get(i);
					if (!piece.isPlaced()) {
						piece.state = 1; // 보드 -> 트레이
						pieceController.addPiece(piece, false);
					}
				}
				
				pieceController.setActive(true);
				pieceController.setHintMode(hintsOn);
			} else {
				int n = board.pieces.size();
				for (int i = 0; i < n; i++) {
					Piece piece = board.pieces.get(i);
					if (piece.state == 1) {
						piece.state = 0; // 트레이 -> 보드
					}
				}
				resetView();
			}
		}
		
		// 확대할 수 없는 구성이면 줌 초기화
		if (!zoomable) {
			resetZoom();
		}
		
		postInvalidate();
	}
	
	private void resetZoom() {
		// The board is panned back and the scroll fields are zeroed before setZoom, so no previous
		// offset is carried into the new zoom.
		zoom = 1;
		board.panBy(-board.panX, -board.panY);
		scrollX = 0;
		scrollY = 0;
		setZoom(1);
	}
	
	/**
	 * Scroll stays in [minScroll, 0], and minScroll is zero or negative while the scaled size is
	 * at least the board size. Only the clamped delta reaches the board. The minimap and
	 * onScrolled are updated even when nothing moved.
	 */
	private void scrollBy(float dx, float dy) {
		
		// 스크롤
		float scrollX2 = scrollX + dx;
		float scrollY2 = scrollY + dy;
		if (scrollX2 > 0) {
			scrollX2 = 0;
		}
		// If minScrollX were positive, this check would run after the one above and leave scroll
		// at minScrollX.
		if (scrollX2 < minScrollX) {
			scrollX2 = minScrollX;
		}
		if (scrollY2 > 0) {
			scrollY2 = 0;
		}
		if (scrollY2 < minScrollY) {
			scrollY2 = minScrollY;
		}
		
		// 경계 보정.
		dx = scrollX2 - scrollX;
		dy = scrollY2 - scrollY;
		
		if (dx != 0 || dy != 0) {
			scrollX += dx;
			scrollY += dy;
			board.panBy(dx, dy);
		}
		
		// 미니맵의 현재 화면 표시 위치
		float left = minimapRect.left + (-scrollX) * scale;
		float top = minimapRect.top + (-scrollY) * scale;
		viewport.offsetTo(left, top);
		
		onScrollChanged((int)-scrollX, (int)-scrollY);
	}
	
	/**
	 * Rescales the board while keeping the same relative scroll position. Example: with baseWidth
	 * 1000, scaledWidth 1300 and scrollX -150, the ratio is -150/300 = -0.5. At a new width of
	 * 1500 this becomes -0.5*500 = -250. When the old scaled size equals the board size, the ratio
	 * is skipped (it would divide by zero) and the raw offset is kept.
	 */
	private void setZoom(float newZoom) {

		int w = Math.round(contentRect.right * newZoom);
		int h = Math.round(contentRect.bottom * newZoom);
		
		// 현재 스크롤 상태를 '지금 확대/축소하기 직전' 크기를 기준으로 계산
		float scrollRatioX = scrollX;
		float scrollRatioY = scrollY;
		if (zoomable) {
			if (scaledWidth != baseWidth) {
				scrollRatioX = scrollX / (scaledWidth - baseWidth);
				scrollRatioX = scrollRatioX * (w - baseWidth); 
			}
			if (scaledHeight != baseHeight) {
				scrollRatioY = scrollY / (scaledHeight - baseHeight);
				scrollRatioY = scrollRatioY * (h - baseHeight);
			}
		}
		
		// 새로 크기 지정
		scaledWidth = w;
		scaledHeight = h;
		minScrollX = baseWidth - scaledWidth;
		minScrollY = baseHeight - scaledHeight;
		
		// 하이라이트 사각형 크기
		float s = (float)baseWidth / scaledWidth;
		w = Math.round(indicatorWidth * s);
		h = Math.round(indicatorHeight * s);

		viewport.set(0, 0, w, h);
		// Minimap scale is 0.2*baseWidth/scaledWidth, because the minimap is 0.2 of the board
		// wide and stands for the whole scaled width. Example: with baseWidth 1000 and
		// scaledWidth 1300, one scroll pixel moves the viewport about 0.154 px.
		scale = s * 0.2f; 
		
		// 스크롤을 원점으로 되돌려 미니맵 표시 위치 갱신
		scrollBy(-scrollX, -scrollY);
				
		// 보드에 비율(확대 정도)를 알려준다.
		board.setZoom(newZoom);

		// 스크롤 값을 복원
		scrollBy(scrollRatioX, scrollRatioY);
		notifyZoom(newZoom);
		
		zoom = newZoom;
	}
	
	@Override
	public void resetView() {
		
		board.clearLayout();
		// The scroll is returned to the origin even when the zoom is already 1.
		if (zoom != 1) {
			setZoom(1);
		}
		scrollBy(-scrollX, -scrollY);
		
		super.resetView();
	}
	
	@Override
	public void computeTrayLayout() {
		
		super.computeTrayLayout();
		
		zoomable = false;
		// 가로 또는 세로 조각이 10개 이상이면 확대/축소 가능
		if (level.rows > 9 || level.columns > 9) {
			zoomable = true;
		}

		if (zoomable) {
			// 확대 가능한 보드 크기와 미니맵 영역 설정
			int w = Math.round(baseWidth * 1.3f);
			int h = Math.round(baseHeight * 1.3f);
			contentRect.set(0, 0, w, h); 
			
			indicatorWidth = Math.round(baseWidth * 0.20f);
			indicatorHeight = Math.round(baseHeight * 0.20f);
			float offset = (baseWidth - indicatorWidth) / 2f;
			
			// The minimap is centered at the top. Example: with baseWidth 1000, it is 200 px wide
			// and starts at 400.
			minimapRect.set(offset, 0, offset + indicatorWidth, indicatorHeight);
		}
	}
	
	/** 이 게임의 최대 크기 */
	@Override
	public void getPreferredSize(Point size) {
		if (zoomable) {
			// Requests 95% of the enlarged area.
			size.x = (int)(contentRect.right * 0.95);
			size.y = (int)(contentRect.bottom * 0.95);
		} else {
			super.getPreferredSize(size);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h) {
		// The enlarged area size is passed instead of w and h.
		super.onSizeChanged(contentRect.right, contentRect.bottom);
		
		resetZoom();
		dragLocked = false;
		showGrid = settings.pieceSort;
		showShadow = settings.pieceShadow;
		trayVisible = settings.piecesTray;
		if (restored) {
			board.clearLayout();
		}

		// 트레이 기능을 사용하는 경우 기존 트레이 파편들을 모은다.
		if (trayVisible) {
			pieceController.clear();
			int n = board.pieces.size();
			for (int i = 0; i < n; i++) {
				Piece piece = board.pieces.get(i);
				piece.active = true;
				// A reloaded game keeps its saved tray contents. A new game starts with every
				// piece in the tray.
				if (restored) {
					// 저장된 상태인 경우 트레이에 담겨 있는 것을 모은다.
					if (piece.state == 1) {
						pieceController.addPiece(piece, false); 
					}
				} else {
					// 처음 로딩이면 모든 파편을 트레이로 이동시킨다.
					piece.state = 1;
					pieceController.addPiece(piece, false);
				}
			}
			
			pieceController.setActive(true);
		} else {
			// 다시 불러온 경우 모든 조각을 보이게 하고 보드로 옮긴다
			if (restored) {
				int n = board.pieces.size();
				for (int i = 0; i < n; i++) {
					Piece piece = board.pieces.get(i);
					piece.active = true;
					piece.state = 0;
				}
			}
			
		}
	}

	@Override
	protected int tick(long currentTime) {
		// 트레이 애니메이션 갱신
		int flag = 0;
		if (trayVisible) {
			flag = pieceController.tick(currentTime);
		}
		
		return flag; 
    }
	
	@Override
	public void onDraw(Canvas canvas) {

		int visibleCount = 0;
		
		// 초기값 null.. 오류 가능성
		if (board.pieces != null) {
			// 보드 위 조각 먼저 그리기
			int n = board.pieces.size();
			for (int i = 0; i < n; i++) {
				Piece piece = board.pieces.get(i);
				if (piece.active) { 
					visibleCount++;
					// 트레이에 있는 녀석은 패스
					if (piece.state == 1) {
						continue;
					}
					
					// 전체 확대로 안보이는 영역은 패스
					if (piece.left > baseWidth || piece.top > baseHeight || piece.right < 0 || piece.bottom < 0) {
						continue; 
					}			
					if (piece != selected) {
						drawPiece(canvas, piece, false);
					}
				}
			}
			
			// 트레이에 있는 조각 그리기
			if (trayVisible) {
				pieceController.draw(canvas);
			}
			
			// 선택 조각 및 그림자
			if (selected != null) {
				// The selected piece is drawn last, above the tray. It gets a shadow only when
				// showShadow is set.
				drawPiece(canvas, selected, showShadow);
			}
			
			// 보이는 조각이 하나 이하로 남으면 힌트를 끈다
			if (hintsOn && visibleCount < 2) {
				toggleHint(); // 꺼주기
				
				board.clearLayout(); 
				
				notifyGame(3);
			}
			
			if (panning || pinching) {
				canvas.drawRect(minimapRect, minimapPaint);
				canvas.drawRect(viewport, minimapPaint);
			}	
		}
	}
	
	// 그림자 있는 경우는 그림자 먼저 그려주고 다음 단계에서 다시 그려줌.
	private void drawPiece(Canvas canvas, Piece piece, boolean drawShadow) {
		
		int n = piece.getPartCount();

		if (drawShadow) {
			// 단독조각 그림자부터 
			canvas.translate(shadowOffset, shadowOffset);
			for (int j = 0; j < n; j++) {
				Piece p = piece.getPart(j);
				canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, shadowPaint);
			}
			
			canvas.drawBitmap(piece.bitmap, piece.drawX, piece.drawY, shadowPaint);
			
			canvas.translate(-shadowOffset, -shadowOffset);
		}
		
		for (int j = 0; j < n; j++) {
			Piece p = piece.getPart(j);
			canvas.drawBitmap(p.bitmap, p.drawX, p.drawY, null);
		}

		// 마지막 단독 조각 위에, 그림자는 먼저 그려진다.
		canvas.drawBitmap(piece.bitmap, piece.drawX, piece.drawY, null);
		
	}
	
	@Override
	public boolean onTouchAction(MotionEvent event, int eventType, float x, float y) {
		
		// 부모 클래스에서 처리한 경우는 패스
		if (super.onTouchAction(event, eventType, x, y)) {
			return true;
		}
	
		boolean consumed = false;
		
		switch (eventType) {
        
		case MotionEvent.ACTION_DOWN:
			
        	// 조각 등록되어 있는 트레이와 보드 조각 모두 판단해야 함
        	consumed = tryPickPiece(x, y);
			if (trayVisible && !consumed) {
				consumed = pieceController.pick(x, y);
			}
			// Panning starts only above the minimum zoom. selected is null here, so startDrag
			// records only the touch position and time.
			if (!consumed && zoomable && zoom > 0.77f) {
				panning = true;
				startDrag(selected, x, y);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (trayVisible && pieceController.isDragging()) {
				consumed = pieceController.drag(x, y);
			}
			
			if (!consumed) {
				// 두손가락이면 줌, 아니면 조각 또는 보드 이동
				if (event.getPointerCount() == 2) {
					consumed = pinchZoom(x, y, event.getX(1), event.getY(1));
				} else {
					consumed = moveSelection(x, y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (trayVisible && pieceController.isDragging()) {
				consumed = pieceController.drop(x, y);
			} else {
				consumed = false;
			}
			if (!consumed) {
				consumed = tryDropPiece(x, y);
			}
			break;
		}
		
		if (consumed) {
			postInvalidate();
		}
		
		return consumed;
	}
	
	/** 터치 위치에 있는 조각(들)중에서 하나를 고르기 */
	private boolean tryPickPiece(float x, float y) {
		
		// 보드 조각을 선택
		selected = board.pieceAt(x, y, zoom, true, 0);
		if (selected != null) {
        	board.raise(selected); // 해당 조각을 맨 위로 올림
        	startDrag(selected, x, y);
			return true;
		}
		
		return false;
	}
	
	/** 손을 놓은 경우 */
	private boolean tryDropPiece(float x, float y) {

		// 보드를 움직이거나 확대했을때는 선택 해제
		panning = false;
    	pinching = false;
		
		boolean consumed = false;
		if (selected != null && !dragLocked) {
			// 트레이로 되돌릴 수 있으면 트레이에 넣는다
			if (trayVisible && !selected.isPlaced() && !pieceController.isAboveTray(x, y) && pieceController.tryDrop(selected, x, y)) {
				selected.state = 1;
				selected = null; // 선택 해제
				consumed = true;
			} else {
				boolean rotated = false;
				// 더블탭 체크
				if (level.rotateMode != 0) {
					long duration = System.currentTimeMillis() - downTime;
					float dx = Math.abs(x - downX);
					float dy = Math.abs(y - downY);
					int tapThreshold = 32; // 슬롭값
					int doubleTapInterval = 200; // 더블탭 간격 
					// Counts as a tap only if released within 200 ms of touch-down and moved less
					// than 32 px on each axis. Rotation cycles 0, 90, 180, 270, 0.
					if (duration <= doubleTapInterval && dx < tapThreshold && dy < tapThreshold) {
						rotated = true;
						int degree = selected.rotation + 90;
						if (degree > 270)
							degree = 0;

						selected.rotate(degree);
						
						animator.animate(selected, level.animSpeed);
						
						SoundPlayer.play(5);
					}
				}
				Piece linked = board.findMatch(selected, level.snapRadius);
				if (linked != null) {
					// 스냅 발각
					if (isSinglePiece()) {
						// 퍼즐 완성. 애니메이션 중 드래그 금지
						dragLocked = true; 
						resetZoom();
						
						if (selected.rotation != 0) {
							selected.rotate(0);
							
							animator.animate(selected, level.animSpeed);
						}
						selected.snapTo(dropX, dropY);
						pieceController.setActive(false);
						onSolved(); // 완료 애니메이션 시작							
					} else {
						SoundPlayer.play(4);
					}
					
					if (showGrid) {
						// 붙은 조각은 pieces에서 제거하고 돌려보낸다
						board.pieces.remove(linked);
						board.returnToTray(linked);
					}
				} else if (showGrid && selected.isPlaced()) {
					// 제 위치에 놓인 조각은 제거하고 돌려보낸다
					board.pieces.remove(selected);
					board.returnToTray(selected);
				}
				
				
				// A tap that rotated the piece skips the normal drop handling.
				if (!rotated) {
					saveUndo();
				}
				consumed = true;
        		selected = null; // 개별 조각 선택 해제
			}
		}
		
		return consumed;
	}
	
	private boolean moveSelection(float x, float y) {
		// 선택조각 이동
		pinching = false;
		
		if (selected != null) {
    		selected.moveTo(x + pieceOffsetX, y + pieceOffsetY);
    	} else if (panning) {
    		// 조각을 잡지 않았으면 보드 이동
    		float dx = Math.round(x - downX);
    		float dy = Math.round(y - downY);
    		
    		scrollBy(dx, dy);

    		downX = x;
    		downY = y;
    	}
		
		return true;
	}
	
	/** 보드 확대및 축소 또는 스크롤 */
	private boolean pinchZoom(float x1, float y1, float x2, float y2) {
		
		// 특정 조각 선택 상태라면 선택 해제. 보드 이동이나 줌 기능 때는 선택 없어야..
		if (selected != null) {
			selected = null;
			return false;
		}
		
		if (!zoomable)
			return false;
		
		float len = Geometry.distance(x1, y1, x2, y2);
		
		// 아직 확대/축소 상태가 아니라면 시작 상태로만 만들고 
		if (!pinching) {
			selected = null;
			pinching = true;
			panning = false;
			startDistance = len;
			startZoom = zoom;	
		} else {
			if (len > 0) {
				// Zoom follows the change in finger distance linearly. Example: from startZoom 1,
				// spreading the fingers from 200 px to 300 px gives 1.5. The result is clamped to
				// [0.77, 1.77].
				float newZoom = startZoom + (len / startDistance - 1);
				
				if (newZoom > 1.77f) {
					newZoom = 1.77f;
				}
				if (newZoom < 0.77f) {
					newZoom = 0.77f;
				}
				
				if (newZoom != zoom) {
					setZoom(newZoom);
				}
			}
		}
		
		return true;
	}

	@Override
	public void release() {
		super.release();
		if (pieceController != null) {
			pieceController.release();
			pieceController = null;
		}
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
	}
    
    /** 드래그 시작 */
	private void startDrag(Piece piece, float touchX, float touchY) {
		// 터치 시작 위치와 시각을 기록
		downX = touchX;
		downY = touchY;
		downTime = System.currentTimeMillis();
		// 조각에 상대좌표 기록
		if (piece != null) {
			pieceOffsetX = piece.x - touchX;
			pieceOffsetY = piece.y - touchY;
		}
	}
	
	/** 오려진 조각이 하나만 남은 상태인가? */
    private boolean isSinglePiece() {
    	// A single piece left means every piece has been joined together.
    	return board.pieces.size() == 1;
    }

	/** 현재 조각들을 하나의 bitmap으로 변환 */
	@Override
	public Bitmap getPuzzleBitmap() {
		
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		// Every cell of board.grid must hold a piece with a bitmap.
		for (int y = 0; y < board.rows; y++) {
			for (int x = 0; x < board.columns; x++) {
	    		Piece p = board.grid[x][y];
	    		canvas.drawBitmap(p.bitmap, p.bounds.left, p.bounds.top, null);
			}
		}
				
		return bitmap;
	}
}
